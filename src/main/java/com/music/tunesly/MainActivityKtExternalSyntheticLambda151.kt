/*
 * Holds one Compose State plus an id, and acts as a one-argument function that the id routes to
 * one of several UI effects. Most ids treat the argument as a ReusableGraphicsLayerScope and copy
 * the state's numeric value into its alpha or into both scale axes, either directly or inverted.
 * Other ids ignore the argument and build an IntOffset or an animated content transform from the
 * state. The state is read inside each call rather than at construction, so every invocation picks
 * up its current value. Every id except 17 needs a non-null state.
 */
// The graphics layer scope that Compose passes to these blocks is its internal ReusableGraphicsLayerScope.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.music.tunesly

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.SnapSpec
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.ReusableGraphicsLayerScope
import androidx.compose.ui.unit.IntOffset
import com.music.tunesly.ui.components.SongTextSlideLambda
import com.music.tunesly.ui.player.ContentSwapSizeLambda
import com.music.tunesly.ui.player.SnapSizeLambda
import com.music.tunesly.ui.player.ContentSwapSlideLambda
import kotlin.math.roundToInt

class MainActivityKtExternalSyntheticLambda151(
    state: State<*>?,
    classId: Int,
) : (Any?) -> Any? {
    // Selects which of the merged lambda bodies runs.
    @JvmField
    val `$r8$classId`: Int = classId

    /**
     * The captured state. Its value must be a Number for the alpha, scale and offset ids and a
     * Boolean for ids 4 and 19; otherwise the cast throws.
     */
    @JvmField
    val `f$0`: State<*>? = state

    override fun invoke(argument: Any?): Any? {
        val classId = `$r8$classId`
        val state = `f$0`
        val unit = Unit
        return when (classId) {
            0 -> {
                (argument as ReusableGraphicsLayerScope).alpha = (state!!.value as Number).toFloat()
                unit
            }
            1 -> {
                val scope = argument as ReusableGraphicsLayerScope
                // Both axes read the same value, so the layer scales by one factor in width and
                // height, with no stretching.
                scope.scaleX = (state!!.value as Number).toFloat()
                scope.scaleY = (state.value as Number).toFloat()
                unit
            }
            2 -> {
                val scope = argument as ReusableGraphicsLayerScope
                scope.scaleX = (state!!.value as Number).toFloat()
                scope.scaleY = (state.value as Number).toFloat()
                unit
            }
            3 -> {
                val scope = argument as ReusableGraphicsLayerScope
                scope.scaleX = (state!!.value as Number).toFloat()
                scope.scaleY = (state.value as Number).toFloat()
                unit
            }
            4 -> {
                if (state!!.value as Boolean) {
                    // When the flag is true, the content swaps with no animation. Otherwise it
                    // fades and slides vertically in both directions, using offsets from
                    // SongTextSlideLambda ids 13 and 14.
                    EnterTransition.None togetherWith ExitTransition.None
                } else {
                    (fadeIn() + slideInVertically(initialOffsetY = SongTextSlideLambda(13))) togetherWith
                        (fadeOut() + slideOutVertically(targetOffsetY = SongTextSlideLambda(14)))
                }
            }
            5 -> {
                val scope = argument as ReusableGraphicsLayerScope
                scope.scaleX = (state!!.value as Number).toFloat()
                scope.scaleY = (state.value as Number).toFloat()
                unit
            }
            6 -> {
                val scope = argument as ReusableGraphicsLayerScope
                scope.scaleX = (state!!.value as Number).toFloat()
                scope.scaleY = (state.value as Number).toFloat()
                unit
            }
            7 -> {
                val scope = argument as ReusableGraphicsLayerScope
                scope.scaleX = (state!!.value as Number).toFloat()
                scope.scaleY = (state.value as Number).toFloat()
                unit
            }
            8 -> {
                val scope = argument as ReusableGraphicsLayerScope
                scope.scaleX = (state!!.value as Number).toFloat()
                scope.scaleY = (state.value as Number).toFloat()
                unit
            }
            9 -> {
                (argument as ReusableGraphicsLayerScope).alpha = (state!!.value as Number).toFloat()
                unit
            }
            // Rounds the Float value to whole pixels and uses it as a vertical offset with no
            // horizontal shift. For example, 12.6 becomes IntOffset(0, 13) and 12.4 becomes
            // IntOffset(0, 12).
            10 -> IntOffset(0, (state!!.value as Number).toFloat().roundToInt())
            11 -> {
                val scope = argument as ReusableGraphicsLayerScope
                // Inverts the value, so a state of 0.25 makes the layer 75 percent opaque. The
                // layer fades out as the value rises toward 1.
                scope.alpha = 1.0f - (state!!.value as Number).toFloat()
                unit
            }
            12 -> {
                val scope = argument as ReusableGraphicsLayerScope
                scope.alpha = 1.0f - (state!!.value as Number).toFloat()
                unit
            }
            13 -> {
                val scope = argument as ReusableGraphicsLayerScope
                scope.alpha = (state!!.value as Number).toFloat()
                unit
            }
            14 -> {
                val scope = argument as ReusableGraphicsLayerScope
                scope.alpha = (state!!.value as Number).toFloat()
                unit
            }
            15 -> {
                (argument as ReusableGraphicsLayerScope).alpha = (state!!.value as Number).toFloat()
                unit
            }
            16 -> {
                (argument as ReusableGraphicsLayerScope).alpha = (state!!.value as Number).toFloat()
                unit
            }
            17 -> {
                val scope = argument as ReusableGraphicsLayerScope
                // The only id that accepts a null state; it falls back to full opacity.
                // ModulateAlpha applies the alpha to each draw operation instead of rendering to
                // an offscreen buffer first.
                scope.alpha = if (state != null) (state.value as Number).toFloat() else 1.0f
                scope.compositingStrategy = CompositingStrategy.ModulateAlpha
                unit
            }
            // Same whole-pixel vertical rounding as id 10. A negative value such as -3.5 rounds to
            // -3, moving the content up.
            18 -> IntOffset(0, (state!!.value as Number).toFloat().roundToInt())
            19 -> {
                // In the animated branch this is always 340 ms. The same value goes to every fade,
                // every slide and the size transform, so they all finish together.
                val duration = if (state!!.value as Boolean) 0 else 340
                // using is a member of the AnimatedContent transition scope that the argument is.
                with(argument as AnimatedContentTransitionScope<*>) {
                if (state.value as Boolean) {
                    (fadeIn(SnapSpec()) togetherWith fadeOut(SnapSpec())) using
                        SizeTransform(false, SnapSizeLambda(7))
                } else {
                    // FastOutSlowInEasing starts quickly and slows toward the end. The same easing
                    // goes into each of the four tweens, so entry and exit move at matching pace.
                    val easing = FastOutSlowInEasing
                    (
                        fadeIn(tween(duration, easing = easing)) +
                            slideInVertically(tween(duration, easing = easing), ContentSwapSlideLambda(21))
                        ) togetherWith (
                        fadeOut(tween(duration, easing = easing)) +
                            slideOutVertically(tween(duration, easing = easing), ContentSwapSlideLambda(22))
                        ) using SizeTransform(false, ContentSwapSizeLambda(duration, 0))
                }
                }
            }
            20 -> {
                (argument as ReusableGraphicsLayerScope).alpha = (state!!.value as Number).toFloat()
                unit
            }
            21 -> {
                (argument as ReusableGraphicsLayerScope).alpha = (state!!.value as Number).toFloat()
                unit
            }
            22 -> {
                val scope = argument as ReusableGraphicsLayerScope
                scope.scaleX = (state!!.value as Number).toFloat()
                scope.scaleY = (state.value as Number).toFloat()
                unit
            }
            else -> {
                (argument as ReusableGraphicsLayerScope).alpha = (state!!.value as Number).toFloat()
                unit
            }
        }
    }
}
