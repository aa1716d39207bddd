/*
 * Small state holders and enums shared by the now playing screen's pieces.
 */
package com.music.tunesly.ui.player

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import coil3.compose.AsyncImagePainter
import coil3.request.ImageRequest
import com.music.tunesly.data.lyrics.LrcLine
import com.music.tunesly.data.model.Song

/** Scrubber state: whether the user is dragging the bar, and a seek still waiting to be applied. */
class PlayerScrub {
    var scrubbing by mutableStateOf(false)
    /** Target of a seek that the player has not reported yet; cleared once it lands. */
    var pendingSeek by mutableStateOf<Long?>(null)
}

/** Where the mini player dock sits, so the now playing artwork can morph into its art. */
class PlayerDock {
    /** The mini player's art bounds in window coordinates, null until it is laid out. */
    var miniArt by mutableStateOf<Rect?>(null)
    /** The dock's current vertical offset in px, null while unknown. */
    var dockOffset by mutableStateOf<Float?>(null)
    /** How far in px the sheet travels between open and docked, null until measured. */
    var sheetTravel by mutableStateOf<Float?>(null)

    fun miniArtOnScreen(): Rect? = miniArt

    fun offset(): Float? = dockOffset
}

/** The artwork card's frame during the dock morph, written while the card is measured. */
class DockFrame {
    /** Window position of the artwork box. */
    var anchor by mutableStateOf<Offset?>(null)
    /** Dock offset used in the latest measure pass, in px. */
    var offset: Int = 0
    /** Share (0..1) of the sheet travel the mini art has covered. */
    var ride: Float = 0f
    /** The mini player's art in the artwork box's coordinates, or null. */
    var miniInBox: Rect? = null
    /** Final stage rectangle of the card. */
    var sleeve by mutableStateOf(Rect.Zero)

    fun cornerShape(px: Float): Shape = RoundedCornerShape(px.coerceAtLeast(0f))
}

/** The artwork image request and whether its image has loaded. */
class PlayerArtwork(val request: ImageRequest?) {
    var loaded by mutableStateOf(false)
        private set

    fun onState(state: AsyncImagePainter.State) {
        loaded = state is AsyncImagePainter.State.Success
    }
}

/** Lyrics as shown (original or translated) and a status line about the translation. */
class LyricsTranslationUi {
    var displayedLyrics by mutableStateOf<List<LrcLine>?>(null)
    /** For example "Translating…"; null when there is nothing to say. */
    var status by mutableStateOf<String?>(null)
}

/** Index of the lyric line that the playback position has reached, -1 before the first. */
class LyricPlayhead {
    var index by mutableIntStateOf(-1)
}

/** Player volume, 0..1. */
class PlayerVolume(level: Float = 1f) {
    var level by mutableFloatStateOf(level)
}

/** Colours sampled from the artwork on a grid, row by row, [columns] per row. */
class ArtworkMesh(val colors: List<Color>, val columns: Int) {
    val rows: Int get() = if (columns <= 0) 0 else colors.size / columns
}

/** A request to share lyric lines of a song as a card. */
class LyricsShareRequest(val song: Song, val lines: List<String>)

/** Which pane the player shows beside or instead of the artwork. */
enum class PlayerPane { Main, Lyrics, Queue }

/** How the canvas video fills the player: cropped to fill, or fitted to a portrait frame. */
enum class CanvasContentMode { CROP, FIT_PORTRAIT }

/** Whether a picker (file or lyrics picker) is open over the player. */
class PickerState(picking: Boolean) {
    var picking by mutableStateOf(picking)
}
