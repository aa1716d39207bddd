package com.music.tunesly.data.canvas

/** A short looping video shown behind the player for [videoId], played from [videoUrl]. */
data class CanvasArtwork(val videoId: String, val videoUrl: String)
