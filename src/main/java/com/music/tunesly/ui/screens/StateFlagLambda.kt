package com.music.tunesly.ui.screens

import androidx.compose.runtime.State

/**
 * Reads a state as a flag: [classId] 8 is true while the state's float (the canvas dim alpha) is
 * above 0; 9 is the state's own Boolean (the header is visible).
 */
class StateFlagLambda(private val state: State<*>, val classId: Int) : () -> Boolean {
    override fun invoke(): Boolean = when (classId) {
        8 -> (state.value as Number).toFloat() > 0f
        else -> state.value as Boolean
    }
}
