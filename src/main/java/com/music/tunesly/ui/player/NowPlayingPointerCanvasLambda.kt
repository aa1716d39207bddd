/*
 * Two separate callbacks share one class, chosen by classId. Case 0 handles each pointer change of
 * a vertical drag. It feeds the velocity tracker, adds the upward movement to a running total, and
 * publishes that total divided by fourth, clamped to 0..1. The else case draws a backdrop: mesh A
 * at 1, mesh B on top at the crossfade's value, then a black gradient that darkens toward the
 * bottom.
 */
package com.music.tunesly.ui.player

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.input.pointer.util.addPointerInputChange
import androidx.compose.ui.unit.Dp
import kotlin.jvm.internal.Ref

private class NowPlayingPointerCanvasLambda(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val fourth: Float,
    private val classId: Int
) : (Any?) -> Any? {
    override fun invoke(target: Any?): Any? {
        when (classId) {
            0 -> {
                val velocityTracker = first as VelocityTracker
                val dragTotal = second as Ref.FloatRef
                val floatState = third as MutableFloatState
                val change = target as PointerInputChange
                velocityTracker.addPointerInputChange(change)
                // Position y grows downward, so subtracting it makes an upward drag raise the
                // total. With fourth 600, a 150 px upward drag gives 0.25.
                dragTotal.element -= change.positionChange().y
                floatState.floatValue = (dragTotal.element / fourth).coerceIn(0f, 1f)
                // Consuming the change keeps other handlers from acting on the same movement.
                change.consume()
                return Unit
            }
            else -> {
                val meshA = first as State<ArtworkMesh?>
                val meshB = second as State<ArtworkMesh?>
                val crossfade = third as Animatable<Float, *>
                val drawScope = target as DrawScope
                // In this branch fourth is a blur radius in dp, converted to pixels with the
                // scope's density.
                val meshBlurPx = with(drawScope) { Dp(fourth).toPx() }
                // The radius is capped at the canvas height, read from the low 32 bits of the
                // packed size. For example, 40 dp at density 3 is 120 px, cut to 100 on a canvas
                // 100 px tall.
                val blurRadius = meshBlurPx.coerceIn(0.0f, Float.fromBits((drawScope.size.packedValue and 4294967295L).toInt()))
                meshA.value?.let { mesh ->
                    drawMesh(drawScope, mesh, blurRadius, 1f)
                    Unit
                }
                // Mesh B is drawn after mesh A, so it lies on top, and it gets the crossfade's
                // current value where A gets 1.
                meshB.value?.let { mesh ->
                    drawMesh(drawScope, mesh, blurRadius, crossfade.value)
                    Unit
                }
                // The gradient runs from 6% to 30% black over the whole canvas. It is drawn last,
                // so it covers both meshes.
                val (topColor, bottomColor) = Color.Black.copy(alpha = 0.06f) to Color.Black.copy(alpha = 0.30f)
                drawScope.drawRect(brush = Brush.verticalGradient(listOf(topColor, bottomColor)))
                return Unit
            }
        }
    }
}
