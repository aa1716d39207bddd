package com.music.tunesly.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp

/** Tallest the lyrics-source list grows before it scrolls. */
val SOURCES_MAX_HEIGHT = 320.dp

/** Auto-scroll of the sources list while a row is dragged near its edge; [speed] in px per frame. */
class SourceDragAutoScroll {
    var speed by mutableFloatStateOf(0f)
}
