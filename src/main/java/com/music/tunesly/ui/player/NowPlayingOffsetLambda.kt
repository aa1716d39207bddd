/*
 * Computes a vertical-only IntOffset from the queue progress queueT, the starting offset
 * stackOffsetY and the full size xFull. The offset adds a lerp from stackOffsetY to 0 to a lerp
 * from xFull to THUMB_SIZE, both driven by progress, plus half of ART_TITLE_GAP minus 16, and the
 * given Density converts the sum to pixels.
 */
package com.music.tunesly.ui.player

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.fragment.app.FragmentManager.FragmentIntentSenderContract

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
        val lerp = FragmentIntentSenderContract.lerp(stackOffsetY, 0f, fraction)
        val thumbSize = NowPlayingScreenKt.THUMB_SIZE
        val sizeFraction = (function.invoke() as Number).toFloat()
        val offset = FragmentIntentSenderContract.lerp(xFull, thumbSize, sizeFraction) + lerp
        // Packed IntOffset: x stays 0, y carries the computed offset in pixels
        val packed = (0L shl 32) or
                (density.roundToPx_0680j_4((NowPlayingScreenKt.ART_TITLE_GAP - 16) / 2 + offset).toLong() and 0xffffffffL)
        // Masking with 0xffffffff keeps a negative y in the low 32 bits, where IntOffset reads y,
        // while x in the high bits stays 0.
        return IntOffset(packed)
    }
}
