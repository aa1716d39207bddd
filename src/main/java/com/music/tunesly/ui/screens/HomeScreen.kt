/*
 * Draws the home screen from three flows: the view model's home state, its count of pending
 * shelves, and AppUpdateChecker.available. Each of these recomposes the screen when it changes.
 * Below two rows of navigation buttons come an optional update row, a loading line, an error
 * message when no shelves are shown, and one horizontally scrolling row per shelf. A Load more
 * button appears only while the view model holds a continuation.
 */
package com.music.tunesly.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.music.tunesly.MainActivityKtExternalSyntheticLambda4
import com.music.tunesly.data.AppUpdateChecker
import com.music.tunesly.data.model.ShelfItem
import com.music.tunesly.data.model.Song
import com.music.tunesly.data.model.UiState
import com.music.tunesly.ui.MainViewModel
import com.music.tunesly.ui.navigation.Screen

/** Placeholder art: a solid box whose colour follows the item's title. */
@Composable
fun Placeholder(key: String, size: Int = 96) {
    // The hashCode is masked to its low 16 bits (0..65535), so the remainder is never negative,
    // and mod 360 gives a hue in 0..359. For example, a hash of 0x12345 masks to 9029, and 9029 %
    // 360 is 29. The same title always gets the same colour.
    Box(Modifier.size(size.dp).background(Color.hsv(((key.hashCode() and 0xFFFF) % 360).toFloat(), 0.5f, 0.6f)))
}

/** Home: the update offer, links to the other screens, then the shelves in order. */
@Composable
fun HomeScreen(model: MainViewModel, nowPlaying: Song?, onItemClick: (ShelfItem) -> Unit, onNavigate: (Screen) -> Unit) {
    val home by model._home.collectAsState()
    val pending by model._homePendingShelves.collectAsState()
    val update by AppUpdateChecker.available.collectAsState()
    // Only a Success carries shelves. While home is Loading or Error this list is empty, so no
    // shelves are drawn.
    val shelves = (home as? UiState.Success)?.data.orEmpty()
    Column(Modifier.fillMaxSize().padding(8.dp).verticalScroll(rememberScrollState())) {
        Row {
            TextButton(onClick = { model.refreshHome() }) { Text("Refresh") }
            TextButton(onClick = { onNavigate(Screen.Search) }) { Text("Search") }
            TextButton(onClick = { onNavigate(Screen.Sources) }) { Text("Sources") }
            TextButton(onClick = { onNavigate(Screen.Settings) }) { Text("Settings") }
        }
        Row {
            TextButton(onClick = { onNavigate(Screen.SignIn) }) { Text("Sign in") }
            TextButton(onClick = { onNavigate(Screen.Discord) }) { Text("Discord") }
            TextButton(onClick = { onNavigate(Screen.Onboarding) }) { Text("Onboarding") }
            // Shown only when a song is set, so the button never leads to an empty player.
            if (nowPlaying != null) TextButton(onClick = { onNavigate(Screen.NowPlaying) }) { Text("Now playing") }
        }
        if (update != null) {
            Row {
                // The version parts are joined with dots, so parts 1, 4 and 2 read "1.4.2".
                Text("Update available: ${update?.parts?.joinToString(".")}", Modifier.padding(8.dp))
                // This only raises the cancel flag that the running update download checks.
                TextButton(onClick = { MainActivityKtExternalSyntheticLambda4(13).invoke() }) { Text("Cancel download") }
            }
        }
        // Shown while any shelves are still pending, even if some are already drawn below.
        if (pending > 0) Text("Loading…", Modifier.padding(8.dp))
        val error = home as? UiState.Error
        // An Error state always leaves shelves empty here, so its message takes the place of the
        // shelves.
        if (error != null && shelves.isEmpty()) Text(error.message, Modifier.padding(8.dp))
        shelves.forEach { shelf ->
            Column(Modifier.padding(vertical = 8.dp)) {
                Text(shelf.title, style = MaterialTheme.typography.titleMedium)
                shelf.subtitle?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                // Each shelf's row remembers its own scroll state, so scrolling one shelf does not
                // move the others.
                Row(Modifier.horizontalScroll(rememberScrollState())) {
                    shelf.items.forEach { item ->
                        Column(Modifier.width(112.dp).padding(4.dp).clickable { onItemClick(item) }) {
                            // Keyed by title, so items with the same title share a colour.
                            Placeholder(item.title)
                            Text(item.title, maxLines = 2)
                            Text(item.subtitle, maxLines = 1, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        }
        // The feed's next page, when it gave a continuation
        if (model.homeContinuation != null) TextButton(onClick = { model.loadMoreHome() }) { Text("Load more") }
    }
}
