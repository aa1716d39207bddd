/*
 * What the player screen takes from its host: the app settings it reads, and the canvas video
 * player that loops a CanvasArtwork behind the now playing screen.
 */
package com.music.tunesly.ui.player

import android.graphics.Matrix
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
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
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
    var textureView by remember { mutableStateOf<TextureView?>(null) }
    var videoSize by remember { mutableStateOf(VideoSize.UNKNOWN) }
    DisposableEffect(exo) {
        val listener = object : Player.Listener {
            override fun onVideoSizeChanged(size: VideoSize) {
                videoSize = size
            }

            override fun onRenderedFirstFrame() {
                currentOnReady(true)
                onAlpha(1f)
                textureView?.bitmap?.let { onCanvasState(it.asImageBitmap()) }
            }
        }
        exo.addListener(listener)
        onDispose {
            exo.removeListener(listener)
            exo.release()
            currentOnReady(false)
        }
    }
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
                TextureView(ctx).also {
                    textureView = it
                    exo.setVideoTextureView(it)
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = { view -> fitVideo(view, videoSize, cover, containerSize) },
        )
    }
}

/** Scales the stretched video in [view] back to its aspect ratio, covering or fitting the view. */
private fun fitVideo(view: TextureView, video: VideoSize, cover: Boolean, containerSize: IntSize) {
    val w = (if (view.width > 0) view.width else containerSize.width).toFloat()
    val h = (if (view.height > 0) view.height else containerSize.height).toFloat()
    if (video.width <= 0 || video.height <= 0 || w <= 0f || h <= 0f) return
    val scale = if (cover) maxOf(w / video.width, h / video.height) else minOf(w / video.width, h / video.height)
    val matrix = Matrix()
    matrix.setScale(video.width * scale / w, video.height * scale / h, w / 2f, h / 2f)
    view.setTransform(matrix)
}
