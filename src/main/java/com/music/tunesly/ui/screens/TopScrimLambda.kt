package com.music.tunesly.ui.screens

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.drawscope.DrawScope

/**
 * Draws the top scrim: [brush] over the full width and [scrimHeight] px from the top.
 * [classId] is the id the shared lambda class gave this body (4).
 */
class TopScrimLambda(
    private val scrimHeight: Float,
    private val brush: Brush,
    val classId: Int,
) : (DrawScope) -> Unit {
    override fun invoke(scope: DrawScope) {
        scope.drawRect(brush, size = Size(scope.size.width, scrimHeight))
    }
}
