/*
 * Landscape now playing: the artwork on the left, and on the right the controls, the lyrics pane
 * or the queue pane, over the backdrop.
 */
package com.music.tunesly.ui.player

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import coil3.compose.AsyncImagePainter
import coil3.request.ImageRequest
import com.music.tunesly.data.canvas.CanvasArtwork

/**
 * Landscape layout: [backdrop] fills the screen; [artwork] gets a square on the left; the right
 * column shows [controls], [lyrics] or [queue] for [pane], with [extra] under it. [modifier] is
 * added to the outer box when given.
 */
@Composable
fun LandscapePlayerLayout(
    pane: PlayerPane,
    backdrop: @Composable () -> Unit,
    artwork: @Composable (Modifier) -> Unit,
    extra: @Composable () -> Unit,
    controls: @Composable () -> Unit,
    lyrics: @Composable () -> Unit,
    queue: @Composable () -> Unit,
    modifier: Modifier? = null,
) {
    Box(Modifier.fillMaxSize().then(modifier ?: Modifier)) {
        backdrop()
        Row(Modifier.fillMaxSize().padding(24.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.Center) {
                artwork(Modifier.fillMaxHeight(0.85f).aspectRatio(1f))
            }
            Column(Modifier.weight(1f).fillMaxHeight().padding(start = 24.dp)) {
                Box(Modifier.weight(1f)) {
                    when (pane) {
                        PlayerPane.Main -> controls()
                        PlayerPane.Lyrics -> lyrics()
                        PlayerPane.Queue -> queue()
                    }
                }
                extra()
            }
        }
    }
}

/**
 * The landscape artwork: the image of [request] (a plain placeholder until [loaded]), scaled
 * down a little while paused, with [overlay] on top while the canvas video is shown
 * ([videoVisible]). A stale [canvasReady] is cleared through [onCanvasReady] when there is no
 * [canvas]. [onDockTap] runs on a tap once the sheet is collapsing ([dockProgress] below 1).
 */
@Composable
fun LandscapeArtwork(
    request: ImageRequest?,
    loaded: Boolean,
    onState: (AsyncImagePainter.State) -> Unit,
    canvas: CanvasArtwork?,
    canvasReady: Boolean,
    isPlaying: Boolean,
    onCanvasReady: (Boolean) -> Unit,
    modifier: Modifier,
    videoVisible: Boolean,
    onDockTap: () -> Any?,
    dockProgress: () -> Any?,
    overlay: @Composable () -> Unit,
) {
    LaunchedEffect(canvas, canvasReady) {
        if (canvas == null && canvasReady) onCanvasReady(false)
    }
    val scale by animateFloatAsState(if (isPlaying) 1f else 0.94f, label = "landscapeArtScale")
    val shape = RoundedCornerShape(12.dp)
    Box(modifier.scale(scale).clip(shape)) {
        if (!loaded) {
            Box(Modifier.fillMaxSize().background(Color(0xFF2A2A2E)))
        }
        if (request != null) {
            AsyncImage(
                model = request,
                contentDescription = "Artwork",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                onState = onState
            )
        }
        if (videoVisible && canvas != null) {
            overlay()
        } else if ((dockProgress() as? Number)?.toFloat()?.let { it < 1f } == true) {
            Box(Modifier.fillMaxSize().clickable { onDockTap() })
        }
    }
}

/** Setter of a Boolean state, as a callback; [classId] is the id the shared class gave it. */
class LandscapePlayerStateLambda(private val state: MutableState<Boolean>, val classId: Int) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        state.value = value
    }
}
