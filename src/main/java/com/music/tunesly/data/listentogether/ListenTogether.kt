package com.music.tunesly.data.listentogether

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The listen-together party this device is in, as last heard from the party. */
object ListenTogether {
    /**
     * [positionMs] is the party's position at [updatedAtMs] (wall clock); while [playing] it runs on
     * from there. [controlsLocked] means only the host may control playback.
     */
    data class State(
        val sessionId: String? = null,
        val controlsLocked: Boolean = false,
        val positionMs: Long = 0L,
        val playing: Boolean = false,
        val updatedAtMs: Long = 0L,
    )

    val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()
}
