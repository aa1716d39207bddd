package com.music.tunesly.data.innertube

import com.music.tunesly.data.settings.AppSettings
import java.util.UUID

/** Playback tracking: each played track gets a [Session] whose watch time is reported when it ends. */
object PlaybackTracker {
    /** One play of [videoId]; [cpn] ties the reports of this play together. */
    data class Session(val videoId: String, val cpn: String, val trackingUrl: String?)

    fun start(videoId: String): Session = Session(
        videoId = videoId,
        cpn = UUID.randomUUID().toString().replace("-", "").take(16),
        trackingUrl = AppSettings.ytMusicBaseUrl.value.trimEnd('/').takeIf { it.isNotBlank() }
            ?.let { "$it/api/stats/watchtime" },
    )
}
