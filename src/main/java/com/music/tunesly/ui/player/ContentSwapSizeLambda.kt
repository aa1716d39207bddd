package com.music.tunesly.ui.player

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.tween
import androidx.compose.ui.unit.IntSize

/**
 * Size animation of the lyrics/queue content swap: a [duration] ms FastOutSlowIn tween, the same
 * timing as the swap's fades and slides so that all of them end together. Only [id] 0 is used.
 */
class ContentSwapSizeLambda(
    private val duration: Int,
    private val id: Int,
) : (IntSize, IntSize) -> FiniteAnimationSpec<IntSize> {
    override fun invoke(initialSize: IntSize, targetSize: IntSize): FiniteAnimationSpec<IntSize> =
        tween(duration, easing = FastOutSlowInEasing)
}
