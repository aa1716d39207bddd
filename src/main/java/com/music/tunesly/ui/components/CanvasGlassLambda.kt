package com.music.tunesly.ui.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeEffect

/**
 * The glass surface under the canvas controls: the canvas blurred through [hazeState], darkening
 * towards the bottom. [classId] is the id the shared lambda class gave this body (10).
 */
class CanvasGlassLambda(private val hazeState: HazeState, val classId: Int) {
    @Composable
    fun Content(scope: AnimatedVisibilityScope) {
        Box(
            Modifier.fillMaxSize()
                .hazeEffect(hazeState)
                .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.6f))))
        )
    }
}
