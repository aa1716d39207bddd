package com.music.tunesly.data.sources

import kotlinx.coroutines.flow.MutableStateFlow

/** The configured playback sources, in the order playback tries them. */
object SourceRegistry {
    val sources = MutableStateFlow(
        listOf(
            SourceConfig("youtube", SourceKind.YOUTUBE, "YouTube Music"),
            SourceConfig("local", SourceKind.LOCAL, "On this device"),
        )
    )

    /** Sources playback may use, first choice first; local files only serve songs that have one. */
    fun activeForPlayback(): List<SourceConfig> = sources.value
}
