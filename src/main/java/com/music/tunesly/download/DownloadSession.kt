package com.music.tunesly.download

import kotlinx.coroutines.flow.MutableStateFlow

/** Progress of the current batch download; a fresh [State] means no download is running. */
object DownloadSession {
    data class State(
        val running: Boolean = false,
        val completed: Int = 0,
        val total: Int = 0,
        val failed: Int = 0,
    )

    val _state = MutableStateFlow(State())
}
