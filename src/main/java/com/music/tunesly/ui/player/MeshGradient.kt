/*
 * The animated colour background of the now playing screen: colours sampled from the artwork and
 * a gradient drawn from them.
 */
package com.music.tunesly.ui.player

import android.graphics.Bitmap
import android.os.Build
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap

/** Fallback colours while no artwork bitmap is known. */
private val DefaultArtworkColors = listOf(Color(0xFF1E1E2A), Color(0xFF2B2440), Color(0xFF101018))

/**
 * The artwork's colours for the background: the colours of a 3×3 grid sampled from [bitmap],
 * remembered per [url] and bitmap; the default dark colours without a bitmap.
 */
@Composable
fun rememberArtworkColors(url: String, bitmap: ImageBitmap?): List<Color> =
    remember(url, bitmap) { artworkMesh(bitmap).colors.ifEmpty { DefaultArtworkColors } }

/**
 * Samples [bitmap] on a 3×3 grid, row by row (cell centres). An empty mesh without a bitmap or
 * when the pixels cannot be read.
 */
fun artworkMesh(bitmap: ImageBitmap?): ArtworkMesh {
    if (bitmap == null) return ArtworkMesh(emptyList(), 0)
    val source = bitmap.asAndroidBitmap()
    // Hardware bitmaps keep their pixels on the GPU, so they are copied before sampling.
    val pixels = if (Build.VERSION.SDK_INT >= 26 && source.config == Bitmap.Config.HARDWARE) source.copy(Bitmap.Config.ARGB_8888, false) ?: return ArtworkMesh(emptyList(), 0) else source
    if (pixels.width <= 0 || pixels.height <= 0) return ArtworkMesh(emptyList(), 0)
    val colors = ArrayList<Color>(9)
    for (row in 0 until 3) {
        for (col in 0 until 3) {
            colors.add(Color(pixels.getPixel((pixels.width * (2 * col + 1)) / 6, (pixels.height * (2 * row + 1)) / 6)))
        }
    }
    return ArtworkMesh(colors, 3)
}

/**
 * Fills the space with a diagonal gradient through [palette]'s colours, crossfading when the
 * palette changes; [videoId] labels the crossfade of the current song.
 */
@Composable
fun MeshGradientBackground(palette: List<Color>, modifier: Modifier, videoId: String) {
    Crossfade(palette, modifier.fillMaxSize(), label = "mesh-$videoId") { colors ->
        val stops = if (colors.size >= 2) colors else DefaultArtworkColors
        Box(Modifier.fillMaxSize().background(Brush.linearGradient(stops)))
    }
}
