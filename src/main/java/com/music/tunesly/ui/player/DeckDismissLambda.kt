/*
 * Serves two no-argument lambdas from one class, reading both states and the number provider
 * afresh on every call.
 */
package com.music.tunesly.ui.player

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Holds two lambdas in one class; classId picks which one invoke() runs.
class DeckDismissLambda private constructor(
    private val classId: Int,
    private val showLyrics: MutableState<*>,
    private val showQueue: MutableState<*>,
    private val numberProvider: () -> Any?
) : () -> Any {

    /**
     * Putting the provider last selects the pager-content branch; argument order is the only thing
     * that tells these two overloads apart.
     */
    constructor(showLyrics: MutableState<*>, showQueue: MutableState<*>, numberProvider: () -> Any?) :
        this(1, showLyrics, showQueue, numberProvider)

    constructor(numberProvider: () -> Any?, showLyrics: MutableState<*>, showQueue: MutableState<*>) :
        this(0, showLyrics, showQueue, numberProvider)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any = when (classId) {
        // This is true only if both helpers return false and the number is positive: 0.5 passes,
        // while 0 or -1 fails. The provider must return a Number, or the cast throws.
        0 -> !lyricsShown(showLyrics) &&
            !queueShown(showQueue) &&
            (numberProvider() as Number).toFloat() > 0.0f
        // The pager-content body R8 merged into this class belongs to the pager library, not the app.
        else -> error("DeckDismissLambda: no body for classId $classId")
    }
}
