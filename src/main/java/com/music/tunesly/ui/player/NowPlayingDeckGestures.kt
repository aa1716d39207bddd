package com.music.tunesly.ui.player

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.music.tunesly.ui.haptics.Haptics
import kotlin.math.abs
import kotlin.math.sign

/**
 * Gestures on the player deck. Dragging up past a quarter of the deck opens the queue (and, with
 * the queue open, expands it); dragging down closes an open pane or the info sheet. A horizontal
 * swipe past a quarter of the width opens lyrics (to the left) or closes them (to the right).
 * [horizontalDrag] and [verticalDrag] follow the finger, [dragScale] is the vertical share (0..1),
 * [swipeDirection] the last swipe's sign. Opening a pane gives a haptic confirm.
 */
class NowPlayingDeckGestures(
    private val gesturesEnabled: Boolean,
    private val isDragging: MutableState<Boolean>,
    private val isSwiping: MutableState<Boolean>,
    private val horizontalDrag: MutableFloatState,
    private val contentBounds: MutableState<Rect>,
    private val showQueue: MutableState<Boolean>,
    private val showLyrics: MutableState<Boolean>,
    private val verticalDrag: MutableFloatState,
    private val dragScale: MutableFloatState,
    private val showInfoSheet: MutableState<Boolean>,
    private val haptics: Haptics,
    private val queueExpanded: MutableState<Boolean>,
    private val swipeDirection: MutableIntState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        if (!gesturesEnabled) return
        detectDragGestures(
            onDragStart = { isDragging.value = true },
            onDragEnd = { settle() },
            onDragCancel = { reset() },
        ) { change, amount ->
            change.consume()
            horizontalDrag.floatValue += amount.x
            verticalDrag.floatValue += amount.y
            isSwiping.value = abs(horizontalDrag.floatValue) > abs(verticalDrag.floatValue)
            val height = contentBounds.value.height.takeIf { it > 0f } ?: size.height.toFloat()
            dragScale.floatValue = (abs(verticalDrag.floatValue) / height).coerceIn(0f, 1f)
        }
    }

    private fun PointerInputScope.settle() {
        val dx = horizontalDrag.floatValue
        val dy = verticalDrag.floatValue
        val width = contentBounds.value.width.takeIf { it > 0f } ?: size.width.toFloat()
        val height = contentBounds.value.height.takeIf { it > 0f } ?: size.height.toFloat()
        if (isSwiping.value && abs(dx) > width / 4f) {
            swipeDirection.intValue = sign(dx).toInt()
            val open = dx < 0f
            if (open && !showLyrics.value) haptics.confirm()
            showLyrics.value = open
            if (open) showQueue.value = false
        } else if (!isSwiping.value && dy < -height / 4f) {
            if (showQueue.value) queueExpanded.value = true else haptics.confirm()
            showQueue.value = true
            showLyrics.value = false
        } else if (!isSwiping.value && dy > height / 4f) {
            when {
                showInfoSheet.value -> showInfoSheet.value = false
                queueExpanded.value -> queueExpanded.value = false
                else -> {
                    showQueue.value = false
                    showLyrics.value = false
                }
            }
        }
        reset()
    }

    private fun reset() {
        isDragging.value = false
        isSwiping.value = false
        horizontalDrag.floatValue = 0f
        verticalDrag.floatValue = 0f
        dragScale.floatValue = 0f
    }
}
