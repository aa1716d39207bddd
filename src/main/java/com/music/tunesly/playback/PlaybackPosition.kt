package com.music.tunesly.playback

/** Where playback is in the current track; [advancing] is true while the position moves on its own. */
data class PlaybackPosition(val positionMs: Long = 0L, val advancing: Boolean = false)
