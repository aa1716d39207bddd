/*
 * Runs Home end to end under Robolectric against the server AppHarness starts, with one test per
 * class so each starts its own app. HomeTestBase builds an AppHarness when the test instance is
 * made and closes it after the test, and loaded() waits until no shelf is pending and at least
 * eight are published. The tests cover the first load and its continuation page, that loaders of
 * an older load generation publish nothing, the pending counter's floor, the snapshot store that
 * seeds the next load and trims what it keeps, and opening a browse item or a song.
 */
package com.music.tunesly

import com.music.tunesly.data.HomeFeedSnapshotStore
import com.music.tunesly.data.model.HomeShelf
import com.music.tunesly.data.model.ShelfItem
import com.music.tunesly.data.model.UiState
import com.music.tunesly.ui.MainViewModel
import com.music.tunesly.ui.decrementPendingShelves
import com.music.tunesly.ui.loadTopHitsShelf
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Home loads from the services at start, is kept as a snapshot, and its items open. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class HomeTestBase {
    /**
     * Built in the constructor, so the service base URL and the onboarding flag are set before the
     * activity is first touched and launched lazily.
     */
    protected val app = AppHarness()

    @After
    fun stop() = app.close()

    /**
     * Returns false after the 15 s default rather than throwing, so each test asserts on it.
     */
    protected fun loaded(model: MainViewModel) =
        app.idleUntil { model._homePendingShelves.value == 0 && model.shelves().size >= 8 }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartLoadsHomeFromFeedSearchCloudAndSupplementsTest : HomeTestBase() {
    @Test
    fun startLoadsHomeFromFeedSearchCloudAndSupplements() {
        // The first access to activity builds the service and launches the activity.
        val model = app.activity.model()
        assertTrue(loaded(model))
        val titles = model.shelves().map { it.title }
        // YT feed, a supplement browse id, a cloud list and a search-built shelf all published
        assertTrue(titles.toString(), titles.containsAll(listOf("Quick picks", "Fresh Drops For You", "Trending on Tunesly")))
        assertTrue(titles.toString(), titles.any { it.startsWith("New in") || it.startsWith("Latest") })
        assertTrue(app.shows(titles.first()))
        assertFalse(app.shows("Loading…"))
        // the feed's continuation brings its next page
        assertFalse("Punjabi vibes" in titles)
        app.click("Load more")
        assertTrue(app.idleUntil { model.shelves().any { it.title == "Punjabi vibes" } })
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ALoaderOfASupersededLoadPublishesNothingTest : HomeTestBase() {
    @Test
    fun aLoaderOfASupersededLoadPublishesNothing() {
        val model = app.activity.model()
        assertTrue(loaded(model))
        model.refreshHome() // generation 2; the first load's loaders are now stale
        val before = model.shelves()
        // Run with the old generation 1 while generation 2 is current, this loader must leave the
        // published shelves unchanged.
        runBlocking { model.loadTopHitsShelf("Tamil", "signed-out", 1L) }
        assertEquals(before, model.shelves())
        // A load is current only when both the identity and the generation match.
        assertFalse(model.isCurrentHomeLoad("signed-out", 1L))
        assertTrue(model.isCurrentHomeLoad("signed-out", 2L))
        assertFalse(model.isCurrentHomeLoad("someone-else", 2L))
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PendingShelvesCountDownToZeroAndStayThereTest : HomeTestBase() {
    @Test
    fun pendingShelvesCountDownToZeroAndStayThere() {
        val model = app.activity.model()
        assertTrue(loaded(model))
        // Called once more after the count already reached zero, it must not go negative.
        model.decrementPendingShelves("signed-out", 1L)
        assertEquals(0, model._homePendingShelves.value)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PublishedShelvesAreSnapshottedAndSeedTheNextLoadOfTheSameIdentityTest : HomeTestBase() {
    @Test
    fun publishedShelvesAreSnapshottedAndSeedTheNextLoadOfTheSameIdentity() {
        val model = app.activity.model()
        assertTrue(loaded(model))
        // No account is signed in, so the snapshot is stored under the signed-out identity.
        assertEquals("signed-out", HomeFeedSnapshotStore.cachedIdentity)
        val saved = HomeFeedSnapshotStore.cachedShelves.map { it.title }
        assertTrue(saved.isNotEmpty() && saved.size <= 10)
        model.refreshHome()
        // before any loader answers, Home shows the snapshot, marked for replacement by the feed
        assertEquals(saved.toSet(), model.shelves().map { it.title }.toSet())
        assertEquals(saved.map { it.lowercase() }.toSet(), model.homeWarmSnapshotTitles)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SnapshotTrimsShelvesAndItemsAndDropsEmptyOnesTest : HomeTestBase() {
    @Test
    fun snapshotTrimsShelvesAndItemsAndDropsEmptyOnes() {
        val item = ShelfItem("t", "s", null, "v", null)
        val shelves = (1..14).map { HomeShelf(if (it == 3) " " else "S$it", List(25) { item }) } +
            HomeShelf("empty", emptyList())
        // 14 titled shelves of 25 items plus an empty one: the blank-titled S3 and the empty shelf
        // go, the first ten left are S1, S2 and S4 to S11, and each keeps 16 items.
        val trimmed = HomeFeedSnapshotStore.trimShelves(shelves)
        assertEquals(10, trimmed.size)
        assertEquals("S11", trimmed.last().title)
        assertTrue(trimmed.all { it.items.size == 16 })
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TappingASongPlaysItAndABrowseItemOpensItsPageTest : HomeTestBase() {
    @Test
    fun tappingASongPlaysItAndABrowseItemOpensItsPage() {
        val model = app.activity.model()
        assertTrue(loaded(model))
        // The first item with a browse id opens a page rather than playing.
        val album = model.shelves().flatMap { it.items }.first { it.browseId != null }
        app.click(album.title)
        assertTrue(app.idleUntil { app.shows("Shuffle") })
        // Read once the page shows; songs are awaited on the newest stack entry, and the page's
        // browse id is checked against the tapped item.
        val page = model._detailStack.value.last()
        assertTrue(app.idleUntil { (model._detailStack.value.last().songs as? UiState.Success)?.data?.isNotEmpty() == true })
        assertEquals(album.browseId, page.browseId)
        // a song whose line carries a note plays under its plain artist
        app.activity.onBackPressedDispatcher.onBackPressed()
        val song = model.shelves().flatMap { it.items }.first { it.videoId != null && " • " in it.subtitle }
        assertTrue(app.idleUntil { app.shows(song.title) })
        app.click(song.title)
        // the song may already have ended and the radio moved on: it stays first in the queue
        val player = app.service.player
        assertTrue(app.idleUntil { player.mediaItemCount > 0 && player.getMediaItemAt(0).mediaId == song.videoId })
        // A subtitle such as "Artist • note" must give the player the artist "Artist".
        assertEquals(song.subtitle.substringBefore(" • "), player.getMediaItemAt(0).mediaMetadata.artist)
    }
}

