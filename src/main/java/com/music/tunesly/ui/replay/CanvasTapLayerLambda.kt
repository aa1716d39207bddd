package com.music.tunesly.ui.replay

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.music.tunesly.data.model.Song

/**
 * Tap layer over the artwork's canvas video: a tap runs [onTap] (shows the canvas controls) while
 * no pane is open ([paneOpen]). [classId] is the id the shared lambda class gave this body (2).
 */
class CanvasTapLayerLambda(val classId: Int, private val song: Song, private val onTap: () -> Unit, private val paneOpen: Boolean) {
    @Composable
    fun Content() {
        Box(
            Modifier.fillMaxSize()
                .semantics { contentDescription = "Canvas video of ${song.title}" }
                .clickable(enabled = !paneOpen) { onTap() }
        )
    }
}
