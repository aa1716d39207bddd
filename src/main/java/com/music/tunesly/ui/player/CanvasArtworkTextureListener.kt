package com.music.tunesly.ui.player

import android.graphics.SurfaceTexture
import android.os.SystemClock
import android.view.TextureView
import android.view.View
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Surface listener of the canvas artwork's TextureView (MainActivityKtExternalSyntheticLambda367
 * variant 3). Every call goes on to [delegate], the listener the player installed on the view, and
 * the surface's state is published to Compose, in constructor order: [width] px; [available]
 * Boolean, a surface exists; [alpha] of the video, raised from 0 to 1 by the first frame;
 * [firstFrame] Boolean; [view] the TextureView, cleared with the surface; [lastFrameAtMs] Long,
 * uptime of the newest frame (a stalled video stops moving it); [surface] the live SurfaceTexture
 * or null; [height] px.
 */
@Suppress("UNCHECKED_CAST")
class CanvasArtworkTextureListener(
    private val delegate: TextureView.SurfaceTextureListener?,
    private val width: MutableIntState,
    available: MutableState<*>,
    private val alpha: MutableFloatState,
    firstFrame: MutableState<*>,
    private val view: MutableState<Any?>,
    lastFrameAtMs: MutableState<*>,
    surface: MutableState<*>,
    private val height: MutableIntState,
) : TextureView.SurfaceTextureListener {
    private val available = available as MutableState<Boolean>
    private val firstFrame = firstFrame as MutableState<Boolean>
    private val lastFrameAtMs = lastFrameAtMs as MutableState<Long>
    private val surface = surface as MutableState<SurfaceTexture?>

    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, w: Int, h: Int) {
        delegate?.onSurfaceTextureAvailable(texture, w, h)
        surface.value = texture
        width.intValue = w
        height.intValue = h
        available.value = true
    }

    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, w: Int, h: Int) {
        delegate?.onSurfaceTextureSizeChanged(texture, w, h)
        width.intValue = w
        height.intValue = h
    }

    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
        val release = delegate?.onSurfaceTextureDestroyed(texture) ?: true
        available.value = false
        firstFrame.value = false
        alpha.floatValue = 0f
        surface.value = null
        view.value = null
        return release
    }

    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {
        delegate?.onSurfaceTextureUpdated(texture)
        lastFrameAtMs.value = SystemClock.uptimeMillis()
        if (!firstFrame.value) {
            // The view was created invisible; show it once it has something to show.
            firstFrame.value = true
            alpha.floatValue = 1f
            (view.value as? View)?.alpha = 1f
        }
    }
}
