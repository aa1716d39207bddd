/*
 * Drag handlers write the latest drag amount into a shared float box that other code reads. Case 0
 * reacts only to negative amounts: it stores their magnitude and consumes only those changes, so
 * positive drags stay free for other handlers. The other cases consume every change and store the
 * raw amount.
 */
package com.music.tunesly.ui.player

import androidx.compose.ui.input.pointer.PointerInputChange
import kotlin.jvm.internal.Ref

private class NowPlayingDragLambda(
    private val offsetRef: Ref.FloatRef,
    private val classId: Int
) : (Any?, Any?) -> Any? {
    override fun invoke(target: Any?, value: Any?): Any? {
        val pointerInputChange = target as PointerInputChange
        val dragAmount = value as Float
        when (classId) {
            0 -> {
                if (dragAmount < 0f) {
                    // For example, a drag of -12 stores 12.
                    offsetRef.element = -dragAmount
                    pointerInputChange.consume()
                }
            }
            1 -> {
                pointerInputChange.consume()
                offsetRef.element = dragAmount
            }
            else -> {
                pointerInputChange.consume()
                offsetRef.element = dragAmount
            }
        }
        return Unit
    }
}
