package com.music.tunesly.data

import android.util.Log

/** Log lines about one track: the videoId, when known, is put in front of the message. */
object TrackLog {
    fun w(tag: String, msg: String, videoId: String?) {
        Log.w(tag, line(msg, videoId))
    }

    fun d(tag: String, msg: String, videoId: String?) {
        Log.d(tag, line(msg, videoId))
    }

    private fun line(msg: String, videoId: String?): String =
        if (videoId.isNullOrBlank()) msg else "[$videoId] $msg"
}
