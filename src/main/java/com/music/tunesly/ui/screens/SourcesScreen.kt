/*
 * Shows the registered playback sources as a radio list, a diagnostics line and the lyrics-source
 * rows. Tapping a source first runs MainActivityKtExternalSyntheticLambda280 with the source and
 * the local selection and offset states, then writes a reordered list back to
 * SourceRegistry.sources, which flows back through the collected registry and redraws the list.
 * LyricsSourceRows reads the order and the enabled set from AppSettings, toggles a source on tap
 * and, when a drag ends, moves the dragged row by the dragged distance counted in 40 dp rows.
 */
package com.music.tunesly.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.music.tunesly.MainActivityKtExternalSyntheticLambda280
import com.music.tunesly.MainActivityKtExternalSyntheticLambda4
import com.music.tunesly.data.lyrics.LyricsSource
import com.music.tunesly.data.settings.AppSettings
import com.music.tunesly.data.sources.SourceConfig
import com.music.tunesly.data.sources.SourceRegistry
import com.music.tunesly.ui.components.SourceDragAutoScroll
import com.music.tunesly.ui.player.NowPlayingSheetLambda
import kotlin.math.roundToInt

/** Sources: pick the playback source (which also resets the drag offsets), its diagnostics line, and the lyrics-source order. */
@Composable
fun SourcesScreen() {
    val registry by SourceRegistry.sources.collectAsState()
    val sources = remember { mutableStateOf(registry) }
    // Copied on every composition so the tap handler, which holds this state, sees the latest
    // registry.
    sources.value = registry
    // Set once to the first id, or null if the registry is empty at first composition; afterwards
    // it changes only through the tap handler.
    val selected = remember { mutableStateOf<String?>(registry.firstOrNull()?.id) }
    val snapped = remember { mutableFloatStateOf(0f) }
    val index = remember { mutableIntStateOf(0) }
    val anchor = remember { mutableFloatStateOf(0f) }
    val accumulated = remember { mutableFloatStateOf(0f) }
    // Keyed on registry, so the line is rebuilt whenever the list changes, as it does after a tap
    // reorders it; the cast throws if the call returns no String.
    val diagnostics = remember(registry) { MainActivityKtExternalSyntheticLambda4(23).invoke() as String }
    Column(Modifier.padding(8.dp).verticalScroll(rememberScrollState())) {
        Text("Playback source", style = MaterialTheme.typography.titleMedium)
        registry.forEach { source ->
            Text(
                (if (source.id == selected.value) "● " else "○ ") + source.name,
                Modifier.fillMaxWidth().clickable {
                    MainActivityKtExternalSyntheticLambda280(source, selected, snapped, sources, index, anchor, accumulated).invoke(null)
                    // The chosen source goes first: playback tries sources in registry order.
                    SourceRegistry.sources.value = listOf(source) + registry.filter { it.id != source.id }
                }.padding(8.dp),
            )
        }
        Text(diagnostics, style = MaterialTheme.typography.bodySmall)
        LyricsSourceRows()
    }
}

/** Lyrics sources in the order they are asked; tap a row to switch it, drag it up or down to move it. */
@Composable
private fun LyricsSourceRows() {
    val order by AppSettings.lyricsSourceOrder.collectAsState()
    val enabled by AppSettings.lyricsSources.collectAsState()
    val orderState = remember { mutableStateOf(order) }
    orderState.value = order
    val scroll = remember { SourceDragAutoScroll() }
    // -1 means no drag has started on a row, and onDragEnd then does nothing.
    val draggedIndex = remember { mutableStateOf(-1) }
    val removingDp = remember { mutableStateOf<Number>(0f) }
    val progress = remember { mutableStateOf(0f) }
    val dragged = remember { mutableStateOf(LyricsSource.entries.first()) }
    val dragY = remember { mutableStateOf(0f) }
    // Row height in pixels for the current density; at density 2 this is 80 px.
    val rowPx = with(LocalDensity.current) { 40.dp.toPx() }
    Text("Lyrics sources", style = MaterialTheme.typography.titleMedium)
    order.forEach { source ->
        // On drag start the sheet handler records the row's source and index and resets dragY.
        val onDragStart = NowPlayingSheetLambda(source, scroll, draggedIndex, removingDp, orderState, progress, dragged, dragY, 1)
        // A source with syllable sync that is not enabled reads, for example, "Label (word sync)
        // (off)".
        Text(
            source.label + (if (source.syllableSync) " (word sync)" else "") + if (source in enabled) "" else " (off)",
            Modifier.fillMaxWidth().clickable {
                AppSettings.setLyricsSources(if (source in enabled) enabled - source else enabled + source)
            }.padding(8.dp).pointerInput(source) {
                // Keyed on source, so the gesture handler restarts when a row shows a different
                // source; each move adds its vertical delta to dragY.
                detectDragGestures(
                    onDragStart = { offset -> onDragStart(offset) },
                    onDragEnd = {
                        val from = draggedIndex.value
                        val to = (from + (dragY.value / rowPx).roundToInt()).coerceIn(0, order.lastIndex)
                        if (from >= 0 && to != from) {
                            // Worked example: for order [A, B, C, D], from 1 and dragY 95 px at 40
                            // px rows gives 2.375, rounded to 2, so to is 3; removeAt then add
                            // gives [A, C, D, B]. Targets past either end are clamped to 0 or
                            // lastIndex.
                            AppSettings.setLyricsSourceOrder(order.toMutableList().apply { add(to, removeAt(from)) })
                        }
                    },
                ) { _, drag -> dragY.value += drag.y }
            },
        )
    }
}
