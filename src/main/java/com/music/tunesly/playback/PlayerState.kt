package com.music.tunesly.playback

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.music.tunesly.data.model.Song

/** What the player screen shows: the queue being played and the index of the current song. */
class PlayerState {
    var queue by mutableStateOf<List<Song>>(emptyList())
    var currentIndex by mutableIntStateOf(-1)

    val current: Song? get() = queue.getOrNull(currentIndex)
}
