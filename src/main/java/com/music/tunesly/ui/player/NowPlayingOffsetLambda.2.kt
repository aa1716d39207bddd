/*
 * Computes the vertical pixel offset of the artwork as the now-playing sheet opens. At fraction 0
 * the rest position is below the art, title and gap, and at fraction 1 it is 0. While a dock is
 * given, travelAnim blends from the dock's y to that rest position. The result has no horizontal
 * shift and is rounded to whole pixels.
 */
package com.music.tunesly.ui.player

import androidx.compose.animation.core.Animatable
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.util.lerp

private class NowPlayingOffsetLambda(
    private val fraction: () -> Any?,
    private val dockDp: Dp?,
    private val travelAnim: Animatable<Float, *>,
    private val artHeight: Float,
    private val titleHeight: Float
) : (Any?) -> Any? {
    override fun invoke(target: Any?): Any? {
        val density = target as Density
        val sheetY: Float = if (dockDp != null) {
            val dockY: Float = dockDp.value
            val restY: Float = lerp(
                (artHeight + titleHeight) + ART_TITLE_GAP.value,
                0f,
                (fraction.invoke() as Number).toFloat()
            )
            val travel: Float = travelAnim.value
            // A travel of 0 keeps the art at the dock's y, and a travel of 1 hands it fully to the
            // sheet's rest y.
            lerp(dockY, restY, travel)
        } else {
            lerp(
                (artHeight + titleHeight) + ART_TITLE_GAP.value,
                0f,
                (fraction.invoke() as Number).toFloat()
            )
        }
        // At fraction 1 the art is lifted by half the gap between HEADER_HEIGHT and THUMB_SIZE,
        // and at fraction 0 it is not lifted.
        val artTop = sheetY - lerp(
            0f,
            ((HEADER_HEIGHT - THUMB_SIZE) / 2).value,
            (fraction.invoke() as Number).toFloat()
        )
        return IntOffset(0, with(density) { Dp(artTop).roundToPx() })
    }
}
