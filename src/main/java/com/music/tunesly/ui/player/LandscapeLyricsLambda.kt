package com.music.tunesly.ui.player

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.music.tunesly.data.model.Song
import com.music.tunesly.playback.PlaybackPosition

/**
 * Landscape lyrics pane: the source label, a fullscreen toggle and the lines (translated when a
 * translation is shown); tapping a line seeks to it. While a picker is open it says so instead.
 */
class LandscapeLyricsLambda(
    private val translationUi: LyricsTranslationUi,
    private val hasLyrics: Boolean,
    private val lyricsSource: String,
    private val pickerState: PickerState,
    private val lyricsFullscreenState: MutableState<Boolean>,
    private val lyricsLines: List<Any?>,
    private val lyricsSyncedState: State<Boolean>,
    private val song: Song,
    private val lyricPlayhead: LyricPlayhead,
    private val isPlaying: Boolean,
    private val playbackPosition: PlaybackPosition,
    private val onLyricSeek: (Any?) -> Unit,
) {
    @Composable
    fun Content() {
        Column(Modifier.fillMaxSize().padding(16.dp)) {
            Text(
                if (lyricsSyncedState.value) "$lyricsSource · synced" else lyricsSource,
                color = Color.White.copy(alpha = 0.6f), style = MaterialTheme.typography.labelMedium,
            )
            TextButton({ lyricsFullscreenState.value = !lyricsFullscreenState.value }) {
                Text(if (lyricsFullscreenState.value) "Exit fullscreen" else "Fullscreen", color = Color.White)
            }
            if (pickerState.picking) {
                Text("Choosing lyrics for ${song.title}…", color = Color.White)
            } else {
                // The playhead only moves while the song plays and its position advances.
                val current = if (isPlaying || !playbackPosition.advancing) lyricPlayhead.index else -1
                LyricsPane(translationUi.displayedLyrics ?: lyricsLines, current, hasLyrics) { onLyricSeek(it) }
            }
        }
    }
}
