/*
 * When invoked, writes a precomputed artwork size into a MutableState, so composables that read
 * that state pick it up on their next read.
 */
package com.music.tunesly.ui.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Dp

import kotlin.Unit
import kotlin.jvm.functions.Function0

/** Stores the given artwork size in the state; variant 0 also records it as the last control spread. */
class NowPlayingDpLambda(artDpWithQueueLerped: Float, lastQueueArtDp: MutableState<Dp>, variant: Int) : Function0<Unit> {
    /**
     * Any value other than 0 writes only the state.
     */
    @JvmField val variant: Int = variant
    @JvmField val artDpWithQueueLerped: Float = artDpWithQueueLerped
    @JvmField val lastQueueArtDp: MutableState<Dp> = lastQueueArtDp

    override fun invoke(): Unit {
        when (variant) {
            0 -> {
                val artDp = artDpWithQueueLerped
                lastQueueArtDp.value = Dp(artDp)
                // Also sets the top-level lastControlSpread in NowPlayingScreenKt to the same raw
                // float, which is shared with every reader of that field.
                lastControlSpread = Dp(artDp)
            }
            else -> {
                lastQueueArtDp.value = Dp(artDpWithQueueLerped)
            }
        }
        return Unit
    }
}
