/*
 * The drag handle at the top of the now playing sheet: its offset and its layer during a dismiss drag.
 */
package com.music.tunesly.ui.player

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/** The handle runs ahead of the dragged sheet by an eighth of the drag, at most 24 dp. */
class DismissHandleOffset(private val dismissOffset: () -> Float) : (Density) -> IntOffset {
    override fun invoke(density: Density): IntOffset {
        val lead = minOf(dismissOffset() / 8f, with(density) { 24.dp.toPx() })
        return IntOffset(0, lead.coerceAtLeast(0f).roundToInt())
    }
}

/**
 * While the sheet is dragged ([dismissState]), the handle stretches as the sheet shrinks
 * ([dismissScale] from 1 down) and is fully opaque once the drag is under way ([dismissProgress]);
 * at rest it keeps its normal width and colour. [classId] is the id of the shared lambda class (5).
 */
class DismissHandleLayer(
    val classId: Int,
    private val dismissProgress: () -> Boolean,
    private val dismissScale: () -> Float,
    private val dismissState: State<Boolean>,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(layer: GraphicsLayerScope) {
        if (dismissState.value) {
            layer.scaleX = 1f + (1f - dismissScale()) * 5f
            layer.alpha = if (dismissProgress()) 1f else 0.85f
        } else {
            layer.scaleX = 1f
            layer.alpha = 1f
        }
    }
}
