/*
 * The now playing controls: the seek bar (with the smart-transition band), the transport row and
 * the volume row. Controls are labelled with words; colours follow LocalPlayerTint.
 */
package com.music.tunesly.ui.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Colour of the player's text and controls; white over the dark player backdrop. */
val LocalPlayerTint = compositionLocalOf { Color.White }

/** Height the volume row takes, kept as a spacer while the row is hidden. */
val VOLUME_ROW_HEIGHT = 48.dp

/** "m:ss" for a time in milliseconds. */
private fun formatTime(ms: Long): String {
    val seconds = (ms.coerceAtLeast(0L) / 1000L)
    return "%d:%02d".format(seconds / 60, seconds % 60)
}

/**
 * Seek bar. It shows [position] against [durationMs] and, while the user drags, the drag target;
 * on release it calls [onSeekTo] with the target in ms and then [onSeekFinished]. With
 * [showSmartWindow] and a [smartRange] (fractions of the track), that range is drawn as a band
 * under the bar. [label] sits between the elapsed and total times. While [busy] (a version
 * alignment or buffering is under way) the bar cannot be dragged.
 */
@Composable
fun PlayerScrubber(
    position: () -> Long,
    durationMs: Long,
    busy: Boolean,
    showSmartWindow: Boolean,
    smartRange: ClosedFloatingPointRange<Float>?,
    onSeekTo: (Long) -> Unit,
    onSeekFinished: () -> Unit,
    label: @Composable () -> Unit,
) {
    val tint = LocalPlayerTint.current
    var dragging by remember { mutableStateOf(false) }
    var dragFraction by remember { mutableFloatStateOf(0f) }
    val duration = durationMs.coerceAtLeast(0L)
    val fraction = if (dragging) dragFraction
        else if (duration > 0L) (position().toFloat() / duration).coerceIn(0f, 1f) else 0f
    Column(Modifier.fillMaxWidth()) {
        val band = if (showSmartWindow) smartRange else null
        Slider(
            value = fraction,
            onValueChange = {
                dragging = true
                dragFraction = it
            },
            modifier = Modifier.fillMaxWidth().drawBehind {
                if (band != null) {
                    // The smart-transition window, as a band across the track.
                    val h = 6.dp.toPx()
                    drawRect(
                        tint.copy(alpha = 0.35f),
                        Offset(size.width * band.start, (size.height - h) / 2),
                        Size(size.width * (band.endInclusive - band.start), h)
                    )
                }
            },
            enabled = !busy && duration > 0L,
            onValueChangeFinished = {
                if (dragging) {
                    onSeekTo((dragFraction * duration).toLong())
                    dragging = false
                    onSeekFinished()
                }
            },
            colors = SliderDefaults.colors(
                thumbColor = tint,
                activeTrackColor = tint,
                inactiveTrackColor = tint.copy(alpha = 0.25f)
            )
        )
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            val shown = if (dragging) (dragFraction * duration).toLong() else position()
            Text(formatTime(shown), color = tint.copy(alpha = 0.7f), style = MaterialTheme.typography.labelSmall)
            label()
            Text(formatTime(duration), color = tint.copy(alpha = 0.7f), style = MaterialTheme.typography.labelSmall)
        }
    }
}

/**
 * Previous, play/pause and next. [highlight] (shuffle on, or buffering) dims the middle button;
 * previous and next are enabled by [canPrevious] and [canNext]. [compact] narrows the spacing.
 */
@Composable
fun TransportRow(
    isPlaying: Boolean,
    highlight: Boolean,
    canPrevious: Boolean,
    canNext: Boolean,
    onPrevious: () -> Unit,
    onPlayPause: () -> Unit,
    onNext: () -> Unit,
    compact: Boolean = false,
) {
    val tint = LocalPlayerTint.current
    Row(
        Modifier.fillMaxWidth(),
        if (compact) Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally) else Arrangement.SpaceEvenly,
        Alignment.CenterVertically
    ) {
        TextButton(onClick = onPrevious, enabled = canPrevious) {
            Text("Prev", color = if (canPrevious) tint else tint.copy(alpha = 0.4f))
        }
        Button(
            onClick = onPlayPause,
            colors = ButtonDefaults.buttonColors(containerColor = if (highlight) tint.copy(alpha = 0.7f) else tint, contentColor = Color.Black)
        ) {
            Text(if (isPlaying) "Pause" else "Play")
        }
        TextButton(onClick = onNext, enabled = canNext) {
            Text("Next", color = if (canNext) tint else tint.copy(alpha = 0.4f))
        }
    }
}

/** Volume slider (0..1) and the audio output button. */
@Composable
fun VolumeRow(value: () -> Float, onChange: (Float) -> Unit, onOpenOutput: () -> Unit) {
    val tint = LocalPlayerTint.current
    Row(
        Modifier.fillMaxWidth().height(VOLUME_ROW_HEIGHT).padding(horizontal = 4.dp),
        Arrangement.spacedBy(8.dp),
        Alignment.CenterVertically
    ) {
        Text("Vol", color = tint.copy(alpha = 0.7f), style = MaterialTheme.typography.labelMedium)
        Box(Modifier.weight(1f)) {
            Slider(
                value = value().coerceIn(0f, 1f),
                onValueChange = onChange,
                colors = SliderDefaults.colors(
                    thumbColor = tint,
                    activeTrackColor = tint,
                    inactiveTrackColor = tint.copy(alpha = 0.25f)
                )
            )
        }
        TextButton(onClick = onOpenOutput) { Text("Output", color = tint) }
    }
}
