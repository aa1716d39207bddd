package com.music.tunesly.playback

import com.music.tunesly.data.model.Song
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Shuffle state of the play queue: [original] is the unshuffled order to restore when shuffle is
 * switched off, [ctx] what that order belongs to (for example a detail page).
 */
object QueueShuffle {
    var original: List<Song> = emptyList()
    var ctx: Any? = null
    val _enabled = MutableStateFlow(false)
}
