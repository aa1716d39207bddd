package com.music.tunesly

import androidx.media3.common.Player
import com.music.tunesly.data.listentogether.ListenTogether
import com.music.tunesly.playback.PlaybackService
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Jobs P1–P6: a song tapped in the app plays through PlaybackService and Now Playing drives it. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class PlayerTestBase {
    protected val app = AppHarness()
    protected val player get() = app.service.player

    @After
    fun stop() = app.close()

    /** Taps the Home item titled [title]; it plays and Now Playing opens. */
    protected fun play(title: String) {
        app.homeLoaded()
        app.click(title)
        // the stand-in's songs last two seconds, so the first may already have ended
        check(app.idleUntil { app.shows("Playing from") && player.currentMediaItem != null && (player.isPlaying || player.currentPosition > 0) }) {
            "not playing: ${app.texts()} state=${player.playbackState} error=${player.playerError}"
        }
    }




}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TappedSongPlaysAndEachControlActsOnThePlayerTest : PlayerTestBase() {
    @Test
    fun tappedSongPlaysAndEachControlActsOnThePlayer() {
        play("Quiet Harbour")
        app.click("Repeat off")
        assertEquals(Player.REPEAT_MODE_ALL, player.repeatMode)
        if (!player.isPlaying) app.click("Play")
        assertTrue(app.idleUntil { player.isPlaying })
        app.click("Pause")
        assertFalse(player.playWhenReady)
        app.click("Play")
        assertTrue(player.playWhenReady)
        app.click("Shuffle off")
        assertTrue(player.shuffleModeEnabled)
        app.click("Like")
        assertTrue(app.idleUntil { app.server.events.any { it.type == "like" } })
        // P5: the queue of one song is extended with fresh songs of its vibe
        assertTrue(app.idleUntil { player.mediaItemCount > 1 })
        app.click("Next")
        assertTrue(app.idleUntil { player.currentMediaItemIndex != 0 })
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LyricsLoadOnTheSongChangeAndTheFinishedPlayIsReportedTest : PlayerTestBase() {
    @Test
    fun lyricsLoadOnTheSongChangeAndTheFinishedPlayIsReported() {
        play("नया सवेरा")
        assertTrue(app.idleUntil { !PlaybackService.lyrics.value.isNullOrEmpty() })
        // P3: the two-second song ends, its play goes to the cloud and its bitrate is measured
        assertTrue(app.idleUntil { app.server.events.any { it.type == "play" && it.videoId == "hi-naya-savera" } })
        assertTrue(app.service.measuredBitrateCache.isNotEmpty())
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AnotherVersionOfTheSongTakesOverFromTheMoreMenuTest : PlayerTestBase() {
    @Test
    fun anotherVersionOfTheSongTakesOverFromTheMoreMenu() {
        play("Yellow")
        app.click("Repeat off")
        app.click("Repeat all") // repeat one keeps the song playing while the other version is aligned
        // the two-second song may have ended meanwhile: back to Home and play it again, repeated
        app.activity.onBackPressedDispatcher.onBackPressed()
        play("Yellow")
        val playing = player.currentMediaItem!!.mediaId
        app.click("More")
        app.click("Other versions")
        assertTrue(app.idleUntil { app.texts().any { it.startsWith("Coldplay · ") } })
        app.click(app.texts().first { it.startsWith("Coldplay · ") })
        assertTrue(app.idleUntil(30_000) { player.currentMediaItem?.mediaId.let { it != null && it != playing && it.startsWith("en-yellow") } })
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class APartyWithLockedControlsKeepsThemLockedTest : PlayerTestBase() {
    @Test
    fun aPartyWithLockedControlsKeepsThemLocked() {
        play("Quiet Harbour")
        app.server.party = JsonObject(mapOf(
            "sessionId" to JsonPrimitive("p1"), "controlsLocked" to JsonPrimitive(true),
            "positionMs" to JsonPrimitive(500), "playing" to JsonPrimitive(true),
            "updatedAtMs" to JsonPrimitive(System.currentTimeMillis()),
        ))
        // the service polls the party every five seconds
        assertTrue(app.idleUntil(20_000) { ListenTogether.state.value.controlsLocked })
        app.click(if (app.shows("Pause")) "Pause" else "Play")
        assertTrue(player.playWhenReady)
        assertTrue(app.shows("Only the party host can control playback"))
    }
}

