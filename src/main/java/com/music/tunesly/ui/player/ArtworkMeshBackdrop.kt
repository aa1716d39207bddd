/*
 * A blurred colour backdrop drawn from an ArtworkMesh: one soft radial blob per sampled colour.
 */
package com.music.tunesly.ui.player

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.hypot

/** Draws [mesh] over the full width, [height] tall (the whole space when 0). */
@Composable
fun ArtworkMeshBackdrop(mesh: ArtworkMesh, modifier: Modifier, height: Dp) {
    val sized = if (height > 0.dp) modifier.fillMaxWidth().height(height) else modifier.fillMaxSize()
    Canvas(sized) { drawMesh(this, mesh, 0f, 1f) }
}

/**
 * Draws each mesh colour as a radial blob centred in its grid cell, fading to transparent over
 * the cell's diagonal plus [blurPx], at [alpha]. An empty mesh draws nothing.
 */
fun drawMesh(scope: DrawScope, mesh: ArtworkMesh, blurPx: Float, alpha: Float) {
    val rows = mesh.rows
    if (mesh.columns <= 0 || rows <= 0) return
    val cellW = scope.size.width / mesh.columns
    val cellH = scope.size.height / rows
    val radius = hypot(cellW, cellH) + blurPx
    if (radius <= 0f) return
    mesh.colors.forEachIndexed { i, color ->
        val center = Offset(cellW * (i % mesh.columns + 0.5f), cellH * (i / mesh.columns + 0.5f))
        scope.drawCircle(
            Brush.radialGradient(listOf(color, Color.Transparent), center, radius),
            radius, center, alpha = alpha.coerceIn(0f, 1f),
        )
    }
}
