package com.music.tunesly.playback

import androidx.media3.common.Player
import com.music.tunesly.data.listentogether.ListenTogether
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.abs

/** Keeps [player] in step with the listen-together party this device is in. */
class PartySync(private val player: Player) {
    /** Seeks to the party's position when the gap exceeds [TOLERANCE_MS] and matches play/pause. */
    suspend fun reconcile() {
        val party = ListenTogether.state.value
        if (party.sessionId == null) return
        val elapsed = if (party.playing) System.currentTimeMillis() - party.updatedAtMs else 0L
        val target = party.positionMs + elapsed.coerceAtLeast(0L)
        withContext(Dispatchers.Main) {
            if (abs(player.currentPosition - target) > TOLERANCE_MS) player.seekTo(target)
            if (player.playWhenReady != party.playing) player.playWhenReady = party.playing
        }
    }

    companion object {
        const val TOLERANCE_MS = 750L
    }
}
