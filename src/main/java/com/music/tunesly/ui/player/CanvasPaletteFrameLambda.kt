package com.music.tunesly.ui.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap

/**
 * Canvas frame callback: takes a frame of the canvas video as the palette bitmap, unless the
 * canvas is cropped, the screen shows a video, or a pane (lyrics, queue, info sheet) covers it.
 */
class CanvasPaletteFrameLambda(
    private val cropCanvas: Boolean,
    private val isVideoMode: Boolean,
    private val showLyrics: MutableState<Boolean>,
    private val showQueue: MutableState<Boolean>,
    private val showInfoSheet: MutableState<Boolean>,
    private val paletteBitmap: MutableState<ImageBitmap?>,
) : (ImageBitmap) -> Unit {
    override fun invoke(frame: ImageBitmap) {
        if (cropCanvas || isVideoMode || showLyrics.value || showQueue.value || showInfoSheet.value) return
        paletteBitmap.value = frame
    }
}
