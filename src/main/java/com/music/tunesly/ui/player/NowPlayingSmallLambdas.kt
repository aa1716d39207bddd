/*
 * Small callbacks and content blocks of the now playing screen.
 */
package com.music.tunesly.ui.player

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.text.style.TextOverflow
import com.music.tunesly.data.model.Song
import kotlin.math.roundToInt

/** The scrubber's middle label: the album (or "Local file"), marked while [shuffle] is on. */
class NowPlayingSongLambda(private val song: Song, private val shuffle: Boolean, val classId: Int) {
    @Composable
    fun Content() {
        val where = if (song.localUri != null) "Local file" else song.albumName.orEmpty()
        val text = if (shuffle) listOf(where, "Shuffle").filter { it.isNotEmpty() }.joinToString(" \u00b7 ") else where
        Text(
            text,
            color = LocalPlayerTint.current.copy(alpha = 0.7f),
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/** The volume level as a provider. */
class NowPlayingVolumeLambda(private val volume: PlayerVolume, val classId: Int) : () -> Float {
    override fun invoke(): Float = volume.level
}

/**
 * Places the artwork card at [stage], which is in the box's coordinates shifted by the insets
 * (the inverse of the shift the card layout applies to the mini art). [frame] is the DockFrame the
 * stage was stored on; placing needs only the stage.
 */
class NowPlayingPlaceLambda(
    private val stage: Rect,
    frame: DockFrame,
    private val insetX: Int,
    private val insetY: Int,
    private val placeable: Placeable
) : (Placeable.PlacementScope) -> Unit {
    override fun invoke(scope: Placeable.PlacementScope) {
        with(scope) {
            placeable.place((stage.left + insetX).roundToInt(), (stage.top - insetY).roundToInt())
        }
    }
}
