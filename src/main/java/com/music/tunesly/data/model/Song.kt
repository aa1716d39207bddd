package com.music.tunesly.data.model

import android.net.Uri

/** A playable track; localUri is set for a song on the device. */
data class Song(
    val videoId: String,
    val title: String,
    val artist: String,
    val thumbnailUrl: String? = null,
    val albumName: String? = null,
    val localUri: Uri? = null,
)

enum class LikeStatus { LIKE, DISLIKE, INDIFFERENT }
