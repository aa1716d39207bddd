// ReusableGraphicsLayerScope, the scope Compose hands to graphicsLayer blocks, is internal.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

/*
 * Sets per-frame transforms on the artwork card's graphics layer as the queue opens, from a
 * progress function queueT, an Animatable slide distance and a scale State. Both variants set
 * scaleX and scaleY to the same value, so scaling stays uniform, and both derive translationX from
 * the slide value; they differ in how progress maps onto those values. Each run reads queueT,
 * queueSlide.value and scaleState.value afresh, so the layer follows them as they change.
 */
package com.music.tunesly.ui.player

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.ReusableGraphicsLayerScope

import kotlin.Unit
import kotlin.jvm.functions.Function1

/** Graphics layer block that scales and slides the artwork card while the queue opens. */
class NowPlayingGraphicsLambda : Function1<Any?, Unit> {
    /**
     * Selects the mapping in invoke; the two constructors differ only in argument order and in the
     * variant they set.
     */
    @JvmField val variant: Int
    @JvmField val queueSlide: Animatable<*, *>
    @JvmField val queueT: Function0<*>
    @JvmField val scaleState: State<*>

    constructor(queueSlide: Animatable<*, *>, queueT: Function0<*>, scaleState: State<*>) {
        variant = 0
        this.queueSlide = queueSlide
        this.queueT = queueT
        this.scaleState = scaleState
    }

    override fun invoke(p1: Any?): Unit {
        val scope = p1 as ReusableGraphicsLayerScope
        when (variant) {
            0 -> {
                val function = queueT
                // The scale comes from cardScale in NowPlayingScreenKt, given the same progress
                // function and scale state.
                val scale = cardScale(function as () -> Float, scaleState)
                scope.scaleX = scale
                scope.scaleY = scale
                val slide = (queueSlide.value as Number).toFloat()
                // The shift shrinks as progress grows: at progress 0.25 with a slide of 200 it is
                // 150, and at progress 1 it is 0.
                scope.translationX = (1.0f - (function.invoke() as Number).toFloat()) * slide
            }
            else -> {
                val fraction = (queueT.invoke() as Number).toFloat()
                val state = scaleState
                // Below full progress the scale eases from 1 towards the target scale
                val scale: Float
                // From progress 1 on, the target scale is used directly, so values past 1 do not
                // carry the scale further; for example, a target of 0.8 at progress 0.5 gives 1 +
                // (0.8 − 1) × 0.5 = 0.9.
                if (fraction >= 1.0f) {
                    scale = (state.value as Number).toFloat()
                } else {
                    scale = 1.0f + ((state.value as Number).toFloat() - 1.0f) * fraction
                }
                scope.scaleX = scale
                scope.scaleY = scale
                val animatable = queueSlide
                // Here the translation grows with progress: progress 0.5 with a slide of 200 gives
                // 100, and from progress 1 on the full slide is used.
                scope.translationX = if (fraction >= 1.0f) (animatable.value as Number).toFloat()
                        else fraction * (animatable.value as Number).toFloat()
            }
        }
        return Unit
    }

    constructor(queueT: Function0<*>, queueSlide: Animatable<*, *>, scaleState: State<*>) {
        variant = 1
        this.queueT = queueT
        this.queueSlide = queueSlide
        this.scaleState = scaleState
    }
}
