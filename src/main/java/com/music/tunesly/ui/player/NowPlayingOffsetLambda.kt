/*
 * Computes a vertical-only IntOffset from the queue progress queueT, the starting offset
 * stackOffsetY and the full size xFull. The offset adds a lerp from stackOffsetY to 0 to a lerp
 * from xFull to THUMB_SIZE, both driven by progress, plus half of ART_TITLE_GAP minus 16, and the
 * given Density converts the sum to pixels.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package com.music.tunesly.ui.player

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.animation.core.Animatable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.util.lerp

import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1

class NowPlayingOffsetLambda(
    @JvmField val stackOffsetY: Float,
    @JvmField val queueT: Function0<*>,
    @JvmField val xFull: Float
) : Function1<Any?, IntOffset> {

    override fun invoke(p1: Any?): IntOffset {
        val density = p1 as Density
        val function = queueT
        val fraction = (function.invoke() as Number).toFloat()
        // The starting stack offset goes to 0 as progress rises.
        val stackOffset = lerp(stackOffsetY, 0f, fraction)
        val thumbSize = THUMB_SIZE.value
        val sizeFraction = (function.invoke() as Number).toFloat()
        val offset = lerp(xFull, thumbSize, sizeFraction) + stackOffset
        // Packed IntOffset: x stays 0, y carries the computed offset in pixels
        val packed = (0L shl 32) or
                (with(density) { Dp((ART_TITLE_GAP.value - 16) / 2 + offset).roundToPx() }.toLong() and 0xffffffffL)
        // Masking with 0xffffffff keeps a negative y in the low 32 bits, where IntOffset reads y,
        // while x in the high bits stays 0.
        return IntOffset(packed)
    }
}

/*
 * Computes the vertical pixel offset of the artwork as the now-playing sheet opens. At fraction 0
 * the rest position is below the art, title and gap, and at fraction 1 it is 0. While a dock is
 * given, travelAnim blends from the dock's y to that rest position. The result has no horizontal
 * shift and is rounded to whole pixels.
 */
internal class NowPlayingArtworkOffsetLambda(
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
