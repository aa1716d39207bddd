/*
 * Builds up to two personalised home shelves from radio results and publishes each one as soon as
 * it is ready. One shelf is seeded by the in-memory last-played song and the other by a song from
 * the user's playlists. Each shelf follows the same path: it derives a radio seed, fetches the
 * radio list and checks that this load is still current for the identity and generation. It then
 * filters and caps the list before publishing. Any exception stops the remaining work without
 * surfacing, so shelves already published stay as they are.
 */
package com.music.tunesly.ui

import com.music.tunesly.data.YtMusicRepository
import com.music.tunesly.data.model.HomeShelf
import com.music.tunesly.data.model.ShelfItem
import com.music.tunesly.data.model.Song
import com.music.tunesly.data.taste.UserTasteProfile
import com.music.tunesly.playback.SongVibeAnalyzer
import com.music.tunesly.playback.youtubeSeedFor

suspend fun MainViewModel.loadHomeShelves(identity: String, generation: Long) {
    try {
        val languages = UserTasteProfile.getEffectivePreferredLanguages()
        // Only this first language reaches the language filter below; an empty preference list
        // falls back to "Hindi".
        val primaryLang = languages.firstOrNull() ?: "Hindi"

        // Shelf 1: "Because You Listened To X"
        val lastPlayed = UserTasteProfile.inMemoryLastPlayed
        if (lastPlayed != null) {
            // Rebuilds a Song from the last-played record because youtubeSeedFor takes a Song.
            val lastPlayedSong = Song(
                videoId = lastPlayed.videoId,
                title = lastPlayed.title,
                artist = lastPlayed.artist,
                thumbnailUrl = lastPlayed.thumbnailUrl
            )
            val radioSeed = youtubeSeedFor(lastPlayedSong)
            if (radioSeed != null) {
                val result = YtMusicRepository.radio(radioSeed)
                if (result.isSuccess) {
                    val radioSongs = result.getOrThrow()
                    // Checked only after the suspending radio call, because a newer identity or
                    // generation may have started meanwhile and must not receive this shelf.
                    if (isCurrentHomeLoad(identity, generation)) {
                        // Both the played song's id and the seed id are dropped, since they can
                        // differ. The cap applies after language filtering, so 40 results with 10
                        // allowed yield 10 items.
                        val filteredSongs = radioSongs
                            .filter { it.videoId != lastPlayed.videoId && it.videoId != radioSeed }
                            .filter { SongVibeAnalyzer.isLanguageAllowed(it, primaryLang) }
                            .take(15)

                        if (filteredSongs.isNotEmpty()) {
                            val shelf = HomeShelf(
                                title = "Because You Listened To \"${lastPlayed.title}\"",
                                subtitle = "Similar vibe • ${lastPlayed.artist}",
                                items = filteredSongs.map {
                                    ShelfItem(it.title, it.artist, it.thumbnailUrl, it.videoId, null)
                                }
                            )
                            // Published on its own with loaded = true, so this shelf can appear
                            // before the playlist radio call finishes.
                            publishHomeShelves(listOf(shelf), prepend = true)
                        }
                    }
                }
            }
        }

        // Shelf 2: "Inspired by Your Playlists"
        val playlistSeed = UserTasteProfile.getPlaylistSeedSong(lastPlayed?.videoId)
        if (playlistSeed != null) {
            val radioSeed = youtubeSeedFor(playlistSeed)
            if (radioSeed != null) {
                val result = YtMusicRepository.radio(radioSeed)
                if (result.isSuccess) {
                    val radioSongs = result.getOrThrow()
                    // Same currency check as shelf 1, repeated because this branch makes its own
                    // suspending radio call.
                    if (isCurrentHomeLoad(identity, generation)) {
                        val filteredSongs = radioSongs
                            .filter { it.videoId != playlistSeed.videoId && it.videoId != radioSeed }
                            .filter { SongVibeAnalyzer.isLanguageAllowed(it, primaryLang) }
                            .take(15)

                        if (filteredSongs.isNotEmpty()) {
                            val shelf = HomeShelf(
                                title = "Inspired by Your Playlists",
                                subtitle = "Based on \"${playlistSeed.title}\" • ${playlistSeed.artist}",
                                items = filteredSongs.map {
                                    ShelfItem(it.title, it.artist, it.thumbnailUrl, it.videoId, null)
                                }
                            )
                            publishHomeShelves(listOf(shelf), prepend = true)
                        }
                    }
                }
            }
        }
    } catch (e: Exception) {
        // silently ignore
    }
}
