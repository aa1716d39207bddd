package com.music.tunesly.playback

import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Stops playback after [minutes]. [deadline] is the elapsed-realtime ms when it fires; with
 * [afterTrack] the track playing then is finished before playback pauses.
 */
object SleepTimer {
    val minutes = MutableStateFlow<Int?>(null)
    val deadline = MutableStateFlow<Long?>(null)
    val afterTrack = MutableStateFlow(true)

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var job: Job? = null

    fun start(minutes: Int) {
        job?.cancel()
        val end = SystemClock.elapsedRealtime() + minutes * 60_000L
        this.minutes.value = minutes
        deadline.value = end
        job = scope.launch {
            delay(end - SystemClock.elapsedRealtime())
            val player = PlaybackService.instance?.player
            // pauseAtEndOfMediaItems lets the current track finish; the service clears it again.
            if (afterTrack.value) player?.pauseAtEndOfMediaItems = true else player?.pause()
            this@SleepTimer.minutes.value = null
            deadline.value = null
        }
    }

    fun cancel() {
        job?.cancel()
        job = null
        minutes.value = null
        deadline.value = null
    }
}
