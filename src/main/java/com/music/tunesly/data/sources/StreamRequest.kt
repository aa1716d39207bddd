package com.music.tunesly.data.sources

/** The stream quality asked of a source: lossless, the best it has, or capped at [Capped.kbps]. */
sealed class StreamRequest {
    data object Lossless : StreamRequest()
    data object Best : StreamRequest()
    data class Capped(val kbps: Int) : StreamRequest()
}
