package com.music.tunesly.data

import kotlinx.serialization.Serializable

/** The stored Home snapshot: whose feed it was, when it was saved, and its trimmed shelves. */
@Serializable
data class HomeSnapshotPayload(
    val identity: String,
    val savedAt: Long,
    val shelves: List<SnapshotShelfDto>,
)

@Serializable
data class SnapshotShelfDto(
    val title: String,
    val subtitle: String? = null,
    val items: List<SnapshotItemDto> = emptyList(),
)

/** One shelf item with short keys: t title, s subtitle, u thumbnail, v video id, b browse id. */
@Serializable
data class SnapshotItemDto(
    val t: String,
    val s: String = "",
    val u: String? = null,
    val v: String? = null,
    val b: String? = null,
)
