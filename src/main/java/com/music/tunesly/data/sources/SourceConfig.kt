package com.music.tunesly.data.sources

/** One playback source the user can pick; [id] is what the source picker stores. */
data class SourceConfig(val id: String, val kind: SourceKind, val name: String)
