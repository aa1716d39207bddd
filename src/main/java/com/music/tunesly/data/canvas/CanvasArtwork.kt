package com.music.tunesly.data.canvas

import com.music.tunesly.data.Http
import com.music.tunesly.data.settings.AppSettings
import com.music.tunesly.data.str
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A short looping video shown behind the player for [videoId], played from [videoUrl]. */
data class CanvasArtwork(val videoId: String, val videoUrl: String)

/** Canvas videos come from the cloud (`/canvas` on AppSettings.cloudBaseUrl). */
object CanvasArtworks {
    /** The canvas of [videoId]; null when the song has none or the cloud cannot be reached. */
    suspend fun find(videoId: String): CanvasArtwork? = withContext(Dispatchers.IO) {
        runCatching { Http.get(AppSettings.cloudBaseUrl.value, "/canvas", mapOf("videoId" to videoId)) }.getOrNull()
            ?.str("videoUrl")?.let { CanvasArtwork(videoId, it) }
    }
}
