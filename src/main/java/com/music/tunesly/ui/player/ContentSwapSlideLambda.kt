package com.music.tunesly.ui.player

/**
 * Vertical slide offsets (full height in px to offset in px) of the player's content swaps.
 * 21: the incoming content starts a quarter of its height below; 22: the outgoing content leaves a
 * quarter of its height upwards; any other id (7, the canvas controls) slides by the full height.
 */
class ContentSwapSlideLambda(private val id: Int) : (Int) -> Int {
    override fun invoke(fullHeight: Int): Int = when (id) {
        21 -> fullHeight / 4
        22 -> -fullHeight / 4
        else -> fullHeight
    }
}
