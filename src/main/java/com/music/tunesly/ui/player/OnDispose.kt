package com.music.tunesly.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player

/**
 * The end of a DisposableEffect that registered [listener] on [player]: leaving the composition
 * removes the listener again. Only [id] 17 (the canvas artwork player) is used.
 */
class OnDispose(
    private val player: Player,
    private val listener: Player.Listener,
    private val id: Int = 17,
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
    }
}
