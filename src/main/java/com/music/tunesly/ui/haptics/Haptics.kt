package com.music.tunesly.ui.haptics

import android.view.HapticFeedbackConstants
import android.view.View

/** Haptic feedback through the view the player is shown in. */
class Haptics(private val view: View) {
    /** A light tick, for example when a drag crosses a threshold. */
    fun tick(): Boolean = view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)

    /** A firmer confirm, for example when a gesture opens a pane. */
    fun confirm(): Boolean = view.performHapticFeedback(HapticFeedbackConstants.CONFIRM)
}
