/*
 * What the player screen takes from its host: the app settings it reads, and the canvas video
 * player that loops a CanvasArtwork behind the now playing screen.
 */
package com.music.tunesly.ui.player

import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.view.TextureView
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.music.tunesly.MainActivityKtExternalSyntheticLambda367
import com.music.tunesly.data.canvas.CanvasArtwork
import com.music.tunesly.data.settings.AppSettings
import kotlinx.coroutines.delay

/** The settings the player screen reads (version alignment, smart transition window). */
val playerSettings: AppSettings get() = AppSettings

/**
 * Loops [canvas]'s video muted in a TextureView sized by [mode] inside [containerSize], behind a
 * black [scrim] of that alpha. It plays while [isPlaying] and not [paused]. [onReady] reports
 * whether a frame is showing; the first frame also goes to [onCanvasState] (for the palette) and
 * [onAlpha] gets 1 once it shows. [onProgress] gets the loop position (0..1) twice a second. A tap
 * calls [onTap]; with [autoHideMs] set, [onTap] is called again that long after a tap (the
 * controls the tap showed hide again). [bottomInsetPx] leaves that many px at the bottom unscrimmed.
 */
@Composable
fun CanvasArtworkPlayer(
    canvas: CanvasArtwork,
    isPlaying: Boolean,
    modifier: Modifier,
    mode: CanvasContentMode,
    immersive: Boolean,
    onProgress: (Float) -> Unit,
    containerSize: IntSize,
    onTap: () -> Unit,
    onReady: (Boolean) -> Unit,
    onCanvasState: (ImageBitmap) -> Unit,
    autoHideMs: Long?,
    onAlpha: (Float) -> Unit,
    scrim: Float,
    bottomInsetPx: Float?,
    paused: Boolean,
) {
    val context = LocalContext.current
    val currentOnReady by rememberUpdatedState(onReady)
    val exo = remember(canvas.videoUrl) {
        ExoPlayer.Builder(context).build().apply {
            volume = 0f
            repeatMode = Player.REPEAT_MODE_ONE
            setMediaItem(MediaItem.fromUri(canvas.videoUrl))
            prepare()
        }
    }
    // What the player's listener and the surface's listener (MainActivityKtExternalSyntheticLambda367
    // variants 2 and 3) publish.
    val aspectRatio = remember(exo) { mutableFloatStateOf(0f) }
    val rendered = remember(exo) { mutableStateOf(false) }
    val buffering = remember(exo) { mutableStateOf(false) }
    val playing = remember(exo) { mutableStateOf(false) }
    val error = remember(exo) { mutableStateOf<String?>(null) }
    val shownVideoId = remember(exo) { mutableStateOf<String?>(null) }
    val failedCanvas = remember(exo) { mutableStateOf<CanvasArtwork?>(null) }
    val width = remember(exo) { mutableIntStateOf(0) }
    val available = remember(exo) { mutableStateOf(false) }
    val alpha = remember(exo) { mutableFloatStateOf(0f) }
    val drawn = remember(exo) { mutableStateOf(false) }
    val view = remember(exo) { mutableStateOf<Any?>(null) }
    val lastFrameAtMs = remember(exo) { mutableStateOf(0L) }
    val surface = remember(exo) { mutableStateOf<SurfaceTexture?>(null) }
    val height = remember(exo) { mutableIntStateOf(0) }
    DisposableEffect(exo) {
        val registration = MainActivityKtExternalSyntheticLambda367(
            exo, aspectRatio, rendered, buffering, playing, error, shownVideoId, canvas, failedCanvas
        ).invoke(null) as OnDispose
        onDispose {
            registration.dispose()
            exo.release()
            currentOnReady(false)
        }
    }
    // Ready once the surface has drawn a frame of this canvas; a canvas that cannot play leaves the still artwork.
    val ready = drawn.value && failedCanvas.value == null
    LaunchedEffect(ready) {
        currentOnReady(ready)
        if (ready) (view.value as? TextureView)?.bitmap?.let { onCanvasState(it.asImageBitmap()) }
    }
    LaunchedEffect(alpha.floatValue) { onAlpha(alpha.floatValue) }
    SideEffect { exo.playWhenReady = isPlaying && !paused }
    LaunchedEffect(exo) {
        while (true) {
            val duration = exo.duration
            if (duration > 0) onProgress((exo.currentPosition.toFloat() / duration).coerceIn(0f, 1f))
            delay(500)
        }
    }
    var taps by remember { mutableIntStateOf(0) }
    LaunchedEffect(taps, autoHideMs) {
        if (taps > 0 && autoHideMs != null) {
            delay(autoHideMs)
            onTap()
        }
    }
    // Crop (and immersive) covers the view, cutting the overflow; a portrait fit shows the whole frame.
    val cover = mode == CanvasContentMode.CROP || immersive
    Box(
        modifier
            .drawWithContent {
                drawContent()
                val insetPx = bottomInsetPx ?: 0f
                drawRect(Color.Black.copy(alpha = scrim), size = size.copy(height = (size.height - insetPx).coerceAtLeast(0f)))
            }
            .clickable(remember { MutableInteractionSource() }, null) {
                taps++
                onTap()
            }
    ) {
        AndroidView(
            factory = { ctx ->
                MainActivityKtExternalSyntheticLambda367(
                    exo, width, available, alpha, drawn, view, lastFrameAtMs, surface, height
                ).invoke(ctx) as FadingBottomFrame
            },
            modifier = Modifier.fillMaxSize(),
            update = { fitVideo(view.value as? TextureView, aspectRatio.floatValue, cover, containerSize) },
        )
    }
}

/** Scales the stretched video in [view] back to its [aspectRatio] (width / height), covering or fitting the view. */
private fun fitVideo(view: TextureView?, aspectRatio: Float, cover: Boolean, containerSize: IntSize) {
    if (view == null) return
    val w = (if (view.width > 0) view.width else containerSize.width).toFloat()
    val h = (if (view.height > 0) view.height else containerSize.height).toFloat()
    if (aspectRatio <= 0f || w <= 0f || h <= 0f) return
    // Covering fills the view's width when the view is wider than the video; fitting fills it when it is narrower.
    val (shownW, shownH) = if ((w / h > aspectRatio) == cover) w to w / aspectRatio else h * aspectRatio to h
    val matrix = Matrix()
    matrix.setScale(shownW / w, shownH / h, w / 2f, h / 2f)
    view.setTransform(matrix)
}
