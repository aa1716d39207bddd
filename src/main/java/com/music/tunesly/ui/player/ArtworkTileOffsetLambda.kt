/*
 * Acts as either an offset block or a graphics layer block, chosen by classId, and each variant
 * reads the constructor fields in its own way.
 */
package com.music.tunesly.ui.player

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.lerp
import kotlin.math.abs

/**
 * Variant 0 offsets the tile from the centred position towards the top-left corner;
 * any other variant fades a layer by the peek animation's distance.
 */
class ArtworkTileOffsetLambda(
    private val thisBoxWithConstraints: Any?,
    private val tileSidePx: Float,
    private val playerState: () -> Float,
    private val topOffsetPx: Float,
    private val classId: Int,
) : (Any?) -> Any? {

    override fun invoke(receiver: Any?): Any? {
        return when (classId) {
            0 -> {
                val boxScope = thisBoxWithConstraints as BoxWithConstraintsScope
                val offset = receiver as Density
                val startX = (boxScope.maxWidth - Dp(tileSidePx)) / 2
                val end = 0.dp
                // Both coordinates are taken as Dp before rounding to pixels. For example,
                // maxWidth 360 with tileSidePx 120 starts x at 120 and gives 60 at playerState
                // 0.5.
                val x = with(offset) { lerp(startX, end, playerState()).roundToPx() }
                val progress = playerState()
                val y = with(offset) { lerp(Dp(topOffsetPx), end, progress).roundToPx() }
                IntOffset(x, y)
            }
            else -> {
                // In this variant the first field must hold an Animatable whose value is a Number.
                val animatable = thisBoxWithConstraints as Animatable<*, *>
                val graphicsLayer = receiver as GraphicsLayerScope
                // For example, a value of -60 with tileSidePx 120 gives 0.5.
                val fraction = (abs((animatable.value as Number).toFloat()) / tileSidePx).coerceIn(0.0f, 1.0f)
                // Here topOffsetPx multiplies the alpha, and the layer fades out as playerState
                // nears 1.
                graphicsLayer.alpha = (1.0f - playerState()) * fraction * topOffsetPx
                Unit
            }
        }
    }
}
