package com.music.tunesly

import android.graphics.SurfaceTexture
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import androidx.media3.common.Player
import com.music.tunesly.data.listentogether.ListenTogether
import com.music.tunesly.playback.PlaybackService
import com.music.tunesly.ui.player.CanvasArtworkTextureListener
import com.music.tunesly.ui.player.FadingBottomFrame
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** A song tapped in the app plays through PlaybackService and Now Playing drives it. */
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
        // the queue of one song is extended with fresh songs of its vibe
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
        // the two-second song ends, its play goes to the cloud and its bitrate is measured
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

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ASongWithCanvasArtworkShowsItsVideoTest : PlayerTestBase() {
    private fun View.frames(): List<FadingBottomFrame> =
        listOfNotNull(this as? FadingBottomFrame) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).frames() } }.orEmpty())

    @Test
    fun aSongWithCanvasArtworkShowsItsVideo() {
        play("Blinding Lights")
        // repeat one keeps the two-second song on; it may have ended meanwhile, so it is played again
        app.click("Repeat off")
        app.click("Repeat all")
        app.activity.onBackPressedDispatcher.onBackPressed()
        play("Blinding Lights")
        // the cloud's canvas plays in a TextureView inside a fading frame
        assertTrue(app.idleUntil { app.activity.window.decorView.frames().isNotEmpty() })
        val texture = app.activity.window.decorView.frames().single().getChildAt(0) as TextureView
        assertEquals(0f, texture.alpha)
        // Robolectric draws no hardware surface; hand the view one as a device does, and its first frame shows the video
        val listener = texture.surfaceTextureListener as CanvasArtworkTextureListener
        val surfaceTexture = SurfaceTexture(0)
        listener.onSurfaceTextureAvailable(surfaceTexture, 144, 256)
        listener.onSurfaceTextureUpdated(surfaceTexture)
        assertEquals(1f, texture.alpha)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "land")
class LandscapeShowsThePanesBesideTheArtworkTest : PlayerTestBase() {
    @Test
    fun landscapeShowsThePanesBesideTheArtwork() {
        play("Quiet Harbour")
        // the controls stand beside the artwork; the lyrics status line swaps them for the lyrics pane
        assertTrue(app.shows("Prev") && app.shows("Shuffle off"))
        // the two-second songs follow each other; wait for one whose lyrics have loaded
        assertTrue(app.idleUntil { app.texts().contains("Lyrics") })
        app.click("Lyrics")
        assertTrue(app.idleUntil { app.shows("Lyrics · synced") && !app.shows("Prev") })
    }
}
