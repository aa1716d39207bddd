/*
 * The lyric strip under the artwork and the lyrics status line.
 */
package com.music.tunesly.ui.player

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.music.tunesly.data.lyrics.LrcLine

/**
 * The current lyric line. While [advancing], the position runs on from [positionMs] with the
 * frame clock, so the line changes between position reports. The line index is published on
 * [playhead]. Without [hasLyrics] it says so; [source] names the lyrics source. A tap runs
 * [onClick].
 */
@Composable
fun CurrentLyricStrip(
    lyrics: List<LrcLine>?,
    videoId: String,
    playhead: LyricPlayhead,
    advancing: Boolean,
    positionMs: Long,
    hasLyrics: Boolean,
    source: String,
    onClick: () -> Any?,
) {
    val tint = LocalPlayerTint.current
    var now by remember(videoId, positionMs) { mutableLongStateOf(positionMs) }
    LaunchedEffect(videoId, positionMs, advancing) {
        if (advancing) {
            val start = withFrameMillis { it }
            while (true) {
                withFrameMillis { frame -> now = positionMs + (frame - start) }
            }
        }
    }
    val index = lyrics?.indexOfLast { it.timeMs <= now } ?: -1
    SideEffect { playhead.index = index }
    val line = if (lyrics == null || index < 0) null else lyrics[index].text
    Column(
        Modifier.fillMaxWidth().clickable { onClick() }.padding(vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            when {
                !hasLyrics -> "No lyrics"
                line.isNullOrBlank() -> "\u266a"
                else -> line
            },
            color = tint,
            style = MaterialTheme.typography.titleMedium,
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
        if (source.isNotEmpty()) {
            Text(source, color = tint.copy(alpha = 0.6f), style = MaterialTheme.typography.labelSmall)
        }
    }
}

/** The lyrics status (for example a translation in progress) with a button that runs [onChange]. */
@Composable
fun LyricsStatusWithChange(status: String?, onChange: () -> Unit, modifier: Modifier = Modifier) {
    val tint = LocalPlayerTint.current
    Row(modifier, Arrangement.SpaceBetween, Alignment.CenterVertically) {
        Text(
            status ?: "Lyrics",
            Modifier.weight(1f),
            color = tint.copy(alpha = 0.8f),
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        TextButton(onClick = onChange) { Text("Change", color = tint) }
    }
}
