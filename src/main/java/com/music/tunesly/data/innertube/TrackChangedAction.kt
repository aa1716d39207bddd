package com.music.tunesly.data.innertube

import android.util.Log
import com.music.tunesly.data.Http
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import java.io.IOException

/**
 * Reports that the track of [session] changed after [playedMs] of playback: one watch-time ping to
 * the session's tracking URL, tried up to [attempts] times. A session without a URL reports nothing.
 */
class TrackChangedAction(
    private val session: PlaybackTracker.Session,
    private val playedMs: Long,
    private val attempts: Int = 1,
) {
    suspend fun run() {
        val base = session.trackingUrl?.toHttpUrlOrNull() ?: return
        val seconds = String.format(java.util.Locale.ROOT, "%.3f", playedMs.coerceAtLeast(0L) / 1000.0)
        val url = base.newBuilder()
            .addQueryParameter("docid", session.videoId)
            .addQueryParameter("cpn", session.cpn)
            .addQueryParameter("cmt", seconds)
            .addQueryParameter("st", "0")
            .addQueryParameter("et", seconds)
            .addQueryParameter("state", "ended")
            .build()
        val request = Request.Builder().url(url).get().build()
        withContext(Dispatchers.IO) {
            repeat(attempts.coerceAtLeast(1)) {
                try {
                    Http.client.newCall(request).execute().use { if (it.isSuccessful) return@withContext }
                } catch (e: IOException) {
                    Log.w("PlaybackTracker", "Watch-time report for ${session.videoId} failed", e)
                }
            }
        }
    }
}
