package com.music.tunesly.ui.screens

/**
 * Canvas tap: passed on to [onCanvasTap] unless the sheet is being dragged to dismiss
 * ([dismissOffset] above 0). [classId] is the id the shared lambda class gave this body (1).
 */
class CanvasTapLambda(
    private val dismissOffset: () -> Float,
    private val onCanvasTap: () -> Unit,
    val classId: Int,
) : () -> Unit {
    override fun invoke() {
        if (dismissOffset() > 0f) return
        onCanvasTap()
    }
}
