/*
 * Renders the settings page as one scrolling column that collects four state flows (sleep minutes,
 * translation language, download session state, audio quality) and recomposes when any of them
 * emits. Buttons either call their owner directly, as the 30-minute timer and the quality choices
 * do, or build an action through action(), whose callback writes a message into the local status
 * state shown under the title. The bitrate cap and the diagnostics lines are read by invoking
 * MainActivityKtExternalSyntheticLambda4 with an id.
 */
package com.music.tunesly.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.music.tunesly.MainActivityKtExternalSyntheticLambda103
import com.music.tunesly.MainActivityKtExternalSyntheticLambda4
import com.music.tunesly.data.settings.AppSettings
import com.music.tunesly.data.settings.AudioQuality
import com.music.tunesly.download.DownloadSession
import com.music.tunesly.playback.SleepTimer

/** Settings: sleep timer, translation language, downloads, audio quality, and diagnostics. */
@Composable
fun SettingsScreen() {
    // Empty means no message; status lives only while the screen stays in composition, so a
    // message is gone after leaving and coming back.
    val status = remember { mutableStateOf("") }
    val sleepMinutes by SleepTimer.minutes.collectAsState()
    val translation by AppSettings.translationLanguage.collectAsState()
    val download by DownloadSession._state.collectAsState()
    val quality by AppSettings.audioQuality.collectAsState()
    // Each reset action resets its state first, then runs the callback that reports it here.
    fun action(id: Int, done: String) = MainActivityKtExternalSyntheticLambda103({ status.value = done }, id)
    Column(Modifier.padding(8.dp).verticalScroll(rememberScrollState())) {
        Text("Settings", style = MaterialTheme.typography.titleLarge)
        if (status.value.isNotEmpty()) Text(status.value)

        // A null value means no timer: 30 gives "Sleep timer: 30 min", null gives "Sleep timer:
        // off".
        Text("Sleep timer: " + (sleepMinutes?.let { "$it min" } ?: "off"))
        Row {
            TextButton(onClick = { SleepTimer.start(30) }) { Text("30 min") }
            // A new callable is built on every tap and run at once; the id picks the work, the
            // string becomes the status message.
            TextButton(onClick = { action(10, "Sleep timer cancelled").invoke() }) { Text("Cancel") }
            TextButton(onClick = { action(9, "Sleep timer reset").invoke() }) { Text("Reset") }
        }

        Text("Translation language: " + translation.ifEmpty { "off" })
        TextButton(onClick = { action(11, "Translation language cleared").invoke() }) { Text("Clear translation language") }

        // For completed 3, total 10 and running true this reads "Downloads: 3/10 running"; when
        // not running the suffix is dropped.
        Text("Downloads: ${download.completed}/${download.total}" + if (download.running) " running" else "")
        TextButton(onClick = { action(8, "Download session reset").invoke() }) { Text("Reset downloads") }

        // The first value is the current bitrate cap in kbps, the second the value that means no cap.
        val cap = MainActivityKtExternalSyntheticLambda4(25).invoke() as Int
        // Both values are read again on every recomposition, and the Int casts throw if the call
        // returns anything else.
        val noCap = MainActivityKtExternalSyntheticLambda4(28).invoke() as Int
        Text("Audio quality: ${quality.name}, cap " + if (cap == noCap) "none" else "$cap kbps")
        Row { AudioQuality.entries.forEach { q -> TextButton(onClick = { AppSettings.setAudioQuality(q) }) { Text(q.name) } } }

        Text("Diagnostics", style = MaterialTheme.typography.titleMedium)
        // With no key, these lines are built once per entry into composition and do not refresh
        // while the screen shows; a null locale reads "system", and webview reads available only
        // for a true result.
        val diagnostics = remember {
            @Suppress("UNCHECKED_CAST")
            val lines = MainActivityKtExternalSyntheticLambda4(24).invoke() as List<String>
            lines + listOf(
                "app locale: ${MainActivityKtExternalSyntheticLambda4(6).invoke() ?: "system"}",
                "region: ${MainActivityKtExternalSyntheticLambda4(18).invoke()} / ${MainActivityKtExternalSyntheticLambda4(19).invoke()}",
                "webview: " + if (MainActivityKtExternalSyntheticLambda4(26).invoke() == true) "available" else "unavailable",
            )
        }
        diagnostics.forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
    }
}
