package com.music.tunesly.ui.player

import android.content.Context
import android.widget.FrameLayout

/**
 * Frame around the canvas artwork's TextureView whose bottom edge fades out, so the looping video
 * blends into the player's controls below it. The top edge stays sharp.
 */
class FadingBottomFrame(context: Context) : FrameLayout(context) {
    init {
        isVerticalFadingEdgeEnabled = true
        setFadingEdgeLength((96 * resources.displayMetrics.density).toInt())
        // A FrameLayout skips its own drawing by default, which would skip the fading edge too.
        setWillNotDraw(false)
    }

    override fun getTopFadingEdgeStrength(): Float = 0f

    override fun getBottomFadingEdgeStrength(): Float = 1f
}
