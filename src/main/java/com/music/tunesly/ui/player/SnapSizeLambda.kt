package com.music.tunesly.ui.player

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.snap
import androidx.compose.ui.unit.IntSize

/**
 * Size animation of an AnimatedContent SizeTransform. [id] 7 is the instant swap used when the
 * content changes without animation: the container snaps to the new size at once.
 */
class SnapSizeLambda(private val id: Int) : (IntSize, IntSize) -> FiniteAnimationSpec<IntSize> {
    override fun invoke(initialSize: IntSize, targetSize: IntSize): FiniteAnimationSpec<IntSize> = snap()
}
