package com.music.tunesly.ui.components

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.graphics.GraphicsLayerScope

/**
 * One float state and a [classId]: 5 and 6 store the value they are called with (canvas progress,
 * canvas alpha); 7 is a graphics layer block that sets the layer's alpha to the state's value.
 */
class FloatStateLambda(private val state: MutableFloatState, val classId: Int) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        when (classId) {
            7 -> (value as GraphicsLayerScope).alpha = state.floatValue
            else -> state.floatValue = (value as Number).toFloat()
        }
    }
}
