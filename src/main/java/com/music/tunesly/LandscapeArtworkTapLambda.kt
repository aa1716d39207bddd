package com.music.tunesly

import com.music.tunesly.ui.player.DockFrame
import com.music.tunesly.ui.player.PlayerDock

/**
 * Tap on the landscape artwork while the sheet is part way to the dock ([openProgress] below 1):
 * the card leaves the dock morph, so it is laid out as the full card again (no mini art target, no
 * ride share). With no mini player art on screen there is no morph to leave. [classId] is the id
 * the shared lambda class gave this body (24).
 */
class LandscapeArtworkTapLambda(
    val classId: Int,
    private val openProgress: () -> Float,
    private val dock: PlayerDock,
    private val frame: DockFrame,
) : () -> Unit {
    override fun invoke() {
        if (dock.miniArtOnScreen() == null || openProgress() >= 1f) return
        frame.ride = 0f
        frame.miniInBox = null
    }
}
