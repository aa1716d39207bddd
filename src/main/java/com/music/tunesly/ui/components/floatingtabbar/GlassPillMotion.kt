package com.music.tunesly.ui.components.floatingtabbar

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import kotlin.math.abs

/**
 * The floating tab bar's glass pill: a damped spring that moves [position] (px) towards [target].
 * A frame loop calls [tick] once per frame while [running]; the UI reads [position] and [stretch].
 */
class GlassPillMotion(initial: Float = 0f) {
    var position by mutableFloatStateOf(initial)
        private set
    /** How far the pill is stretched by its speed, 0 at rest, up to 1. */
    var stretch by mutableFloatStateOf(0f)
        private set
    var target by mutableFloatStateOf(initial)
    var velocity = 0f
        private set
    var running = false
    /** Frame time (s) of the last tick, for effects that follow the clock. */
    var frameTimeSec = 0.0
        private set

    /** Advances the spring by [deltaSec]; returns false once it has settled on the target. */
    fun tick(deltaSec: Double, frameSec: Double): Boolean {
        frameTimeSec = frameSec
        // Long frames are split so the spring stays stable.
        var remaining = deltaSec.coerceIn(0.0, 0.25).toFloat()
        while (remaining > 0f) {
            val step = minOf(remaining, 1f / 120f)
            val accel = STIFFNESS * (target - position) - DAMPING * velocity
            velocity += accel * step
            position += velocity * step
            remaining -= step
        }
        stretch = (abs(velocity) / STRETCH_SPEED).coerceAtMost(1f)
        if (abs(target - position) < REST_DISTANCE && abs(velocity) < REST_SPEED) {
            position = target
            velocity = 0f
            stretch = 0f
            return false
        }
        return true
    }

    private companion object {
        const val STIFFNESS = 400f
        const val DAMPING = 32f
        const val STRETCH_SPEED = 4000f
        const val REST_DISTANCE = 0.5f
        const val REST_SPEED = 5f
    }
}
