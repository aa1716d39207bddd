package com.music.tunesly

import android.util.Base64
import com.music.tunesly.data.AppUpdateChecker
import com.music.tunesly.data.model.UiState
import com.music.tunesly.data.sources.SourceRegistry
import com.music.tunesly.data.innertube.StreamResolver
import com.music.tunesly.data.taste.UserTasteProfile
import com.music.tunesly.playback.SleepTimer
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.schabi.newpipe.extractor.NewPipe

/** Each screen's handlers run from the screen, as a user would. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class ScreensTestBase {
    protected val app = AppHarness()

    @After
    fun stop() = app.close()
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SignedInUserReordersAPlaylistAndShufflePlaysItTest : ScreensTestBase() {
    @Test
    fun signedInUserReordersAPlaylistAndShufflePlaysIt() {
        val model = app.homeLoaded()
        app.click("Sign in")
        app.type("Session cookies", "SID=abc; HSID=def")
        app.click("Sign in")
        assertTrue(app.idleUntil { model._signedIn.value })
        app.click("Bhangra Nights")
        assertTrue(app.idleUntil { (model._detailStack.value.lastOrNull()?.songs as? UiState.Success)?.data?.isNotEmpty() == true })
        val songs = (model._detailStack.value.last().songs as UiState.Success).data.map { it.videoId }
        app.click("Reorder")
        app.click("Up") // the last song moves up one place
        app.click("Save order")
        val expected = songs.dropLast(2) + songs.last() + songs[songs.size - 2]
        assertTrue(app.idleUntil { app.server.playlistOrders.values.any { it == expected } })
        app.click("Shuffle")
        // the page's songs are queued (the service may extend the queue past them)
        assertTrue(app.idleUntil { app.service.player.mediaItemCount >= songs.size && app.shows("Playing from") })
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SearchFindsWhatTheQueryNamesAndNothingForAnUnknownQueryTest : ScreensTestBase() {
    @Test
    fun searchFindsWhatTheQueryNamesAndNothingForAnUnknownQuery() {
        app.homeLoaded()
        app.click("Search")
        app.type("Search", "diljit")
        app.click("Go")
        assertTrue(app.idleUntil { app.shows("Diljit Dosanjh") })
        app.type("Search", "qwertyuiop")
        app.click("Go")
        assertTrue(app.idleUntil { !app.shows("Diljit Dosanjh") })
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SourcesScreenChoosesThePlaybackSourceAndShowsDiagnosticsTest : ScreensTestBase() {
    @Test
    fun sourcesScreenChoosesThePlaybackSourceAndShowsDiagnostics() {
        app.homeLoaded()
        app.click("Sources")
        val other = SourceRegistry.activeForPlayback().last()
        app.click("○ ${other.name}")
        assertEquals(other.id, SourceRegistry.activeForPlayback().first().id)
        assertTrue(app.texts().toString(), app.shows("request"))
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UpdateAtStartIsOfferedAndItsDownloadCanBeCancelledTest : ScreensTestBase() {
    @Test
    fun updateAtStartIsOfferedAndItsDownloadCanBeCancelled() {
        app.homeLoaded()
        assertTrue(app.idleUntil { app.shows("Update available: 2.5.0") })
        AppUpdateChecker.downloadCancelled = false
        app.click("Cancel download")
        assertTrue(AppUpdateChecker.downloadCancelled)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsRunTheSleepTimerTranslationAndDiagnosticsHandlersTest : ScreensTestBase() {
    @Test
    fun settingsRunTheSleepTimerTranslationAndDiagnosticsHandlers() {
        app.homeLoaded()
        app.click("Settings")
        app.click("30 min")
        assertTrue(app.shows("Sleep timer: 30 min"))
        app.click("Cancel")
        assertEquals(null, SleepTimer.minutes.value)
        assertTrue(app.shows("Sleep timer: off"))
        app.click("Clear translation language")
        assertTrue(app.shows("Translation language: off"))
        assertTrue(app.texts().toString(), app.shows("2.4.6"))
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DiscordHeadersCarryTheSuperPropertiesAsBase64Test : ScreensTestBase() {
    @Test
    fun discordHeadersCarryTheSuperPropertiesAsBase64() {
        app.homeLoaded()
        app.click("Discord")
        val header = app.texts().first { it.startsWith("X-Super-Properties: ") }.removePrefix("X-Super-Properties: ")
        val props = JSONObject(String(Base64.decode(header, Base64.DEFAULT)))
        assertTrue(props.length() > 0)
        assertTrue(app.texts().any { it.startsWith("User-Agent: ") })
    }
}

/** The first start goes through onboarding, whose choices feed the taste profile. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OnboardingTest {
    @Test
    fun firstStartOnboardingStoresLanguagesAndArtists() = AppHarness(onboarded = false).use { app ->
        app.activity
        app.click("Continue")
        app.click("☐ Tamil")
        app.click("☐ Punjabi")
        app.click("Next")
        app.type("Favourite artists, comma separated", "Sid Sriram, Diljit Dosanjh")
        app.click("Done")
        assertEquals(listOf("Tamil", "Punjabi"), UserTasteProfile.getEffectivePreferredLanguages().take(2))
        assertTrue(UserTasteProfile.getEffectivePersonalArtists().containsAll(listOf("Sid Sriram", "Diljit Dosanjh")))
        assertFalse(app.shows("Done"))
        assertNotEquals(0, app.homeLoaded().shelves().size)
        // Home loads again for the chosen languages
        assertTrue(app.idleUntil { app.activity.model().shelves().any { "Tamil" in it.title } })
    }
}

/** The start-up wiring of BitChordApplication. */
@RunWith(RobolectricTestRunner::class)
class StartUpTest {
    @Test
    fun startUpSetsUpNewPipeAndAnImageClientThatStampsItsUserAgent() = AppHarness().use { app ->
        app.activity
        assertTrue(NewPipe.downloader is StreamResolver.OkHttpDownloader)
        val client = MainActivityKtExternalSyntheticLambda4(5).invoke() as OkHttpClient
        client.newCall(Request.Builder().url(app.server.baseUrl + "/art/x").build()).execute().use { response ->
            assertTrue(response.request.header("User-Agent").orEmpty().startsWith("Tunesly/"))
        }
    }
}
