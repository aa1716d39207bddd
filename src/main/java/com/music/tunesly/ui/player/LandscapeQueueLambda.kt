package com.music.tunesly.ui.player

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Landscape queue pane: play an item, play it next ([onQueueAction]), move it up or down, remove
 * it, or clear what comes next.
 */
class LandscapeQueueLambda(
    private val queue: List<Any?>,
    private val currentIndex: Int,
    private val queueEditable: Boolean,
    private val compactLayout: Boolean,
    private val onItemClick: (Any?) -> Unit,
    private val onItemRemove: (Any?) -> Unit,
    private val onMove: (Any?, Any?) -> Unit,
    private val onClear: () -> Unit,
    private val onQueueAction: (Any?) -> Unit,
) {
    @Composable
    fun Content() {
        Box(Modifier.fillMaxSize().padding(if (compactLayout) 8.dp else 16.dp)) {
            QueuePane(queue, currentIndex, queueEditable, { onItemClick(it) }, { onItemRemove(it) }, { from, to -> onMove(from, to) }, onClear) { onQueueAction(it) }
        }
    }
}
