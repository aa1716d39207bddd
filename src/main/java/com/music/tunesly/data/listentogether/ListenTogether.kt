package com.music.tunesly.data.listentogether

import com.music.tunesly.data.Http
import com.music.tunesly.data.settings.AppSettings
import com.music.tunesly.data.str
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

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

    /**
     * Fetches the party's state from the cloud (`/party` on AppSettings.cloudBaseUrl); no session id
     * means no party. A failed fetch keeps the last state.
     */
    suspend fun refresh() {
        val party = withContext(Dispatchers.IO) {
            runCatching { Http.get(AppSettings.cloudBaseUrl.value, "/party") }.getOrNull()
        } ?: return
        _state.value = State(
            sessionId = party.str("sessionId"),
            controlsLocked = party.str("controlsLocked") == "true",
            positionMs = party.str("positionMs")?.toLongOrNull() ?: 0L,
            playing = party.str("playing") == "true",
            updatedAtMs = party.str("updatedAtMs")?.toLongOrNull() ?: 0L,
        )
    }
}
