package com.music.tunesly.ui.components

/**
 * Vertical slide offsets (full height in px to offset in px) of a song-text swap: with [id] 13 the
 * new title comes up from half its height below, with 14 the old one leaves half its height upwards.
 */
class SongTextSlideLambda(private val id: Int) : (Int) -> Int {
    override fun invoke(fullHeight: Int): Int = if (id == 14) -fullHeight / 2 else fullHeight / 2
}
