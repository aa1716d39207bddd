/*
 * Shows one album or playlist page: its title, then a loading line, an error message, or the
 * Shuffle and Reorder controls, then one row per song. The rows come from order, a local copy of
 * the page's songs. Shuffle, tapping a row and saving all take a fresh copy of that list, so they
 * all see the user's latest reordering. Reordering only moves a song one place at a time, and only
 * while editing is on. The row marked as playing is found by matching playingFrom against the
 * page's browseId and playingIndex against the row's position.
 */
package com.music.tunesly.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.media3.session.MediaController
import com.music.tunesly.MainActivityKtExternalSyntheticLambda280
import com.music.tunesly.MainActivityKtExternalSyntheticLambda367
import com.music.tunesly.data.model.DetailPage
import com.music.tunesly.data.model.Song
import com.music.tunesly.data.model.UiState
import com.music.tunesly.data.model.UserPlaylist
import com.music.tunesly.playDetailSongs
import com.music.tunesly.playback.PlayerState
import com.music.tunesly.ui.MainViewModel
import kotlinx.coroutines.CoroutineScope

/** An album or playlist page: its songs, shuffle play, and reordering, saved as the playlist's new song list. */
@Composable
fun DetailScreen(
    page: DetailPage,
    model: MainViewModel,
    controller: MediaController?,
    playerState: PlayerState,
    scope: CoroutineScope,
    playingIndex: MutableIntState,
    playingFrom: MutableState<String?>,
    onOpenPlayer: () -> Unit,
    onSongStarted: (Song) -> Unit,
) {
    val context = LocalContext.current
    // Keyed on page, so a different page starts again from its own songs; the save action is given
    // this state, and the success callback replaces it with a Success holding the current order.
    val songsState = remember(page) { mutableStateOf(page.songs) }
    // Filled only when page.songs is a Success; a Loading or Error page gives an empty list.
    // Because it is remembered per page, it is not refilled while the same page object stays in
    // place.
    val order = remember(page) { mutableStateListOf<Song>().apply { addAll((page.songs as? UiState.Success)?.data.orEmpty()) } }
    // Unlike the two lists above, these flags have no key, so they keep their values when page
    // changes.
    val saving = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf(false) }
    // Moves a song one place; a move past either end does nothing.
    val move = { from: Int, to: Int -> if (to in order.indices) order.add(to, order.removeAt(from)) }
    Column(Modifier.fillMaxSize().padding(8.dp).verticalScroll(rememberScrollState())) {
        Text(page.title, style = MaterialTheme.typography.titleLarge)
        // This branches on page.songs itself, while the rows further down always come from order,
        // so they show nothing in the Loading and Error cases.
        when (val songs = page.songs) {
            UiState.Loading -> Text("Loading…")
            is UiState.Error -> Text(songs.message)
            is UiState.Success -> Row {
                // Shown only when a controller exists. The action gets a snapshot of order, so
                // moves made later do not change the list it already has.
                if (controller != null) TextButton(onClick = {
                    MainActivityKtExternalSyntheticLambda367(
                        onOpenPlayer, page, model, onSongStarted, scope, playingIndex, playingFrom,
                        controller, playerState, 0
                    ).invoke(order.toList())
                }) { Text("Shuffle") }
                // Reorder turns editing on and is then replaced by the save button. Editing stays
                // on until the save action's callback turns it off.
                if (!editing.value) TextButton(onClick = { editing.value = true }) { Text("Reorder") }
                // Saving stores the new song list for the playlist; its callback ends the reorder mode
                // and updates the songs shown.
                else TextButton(enabled = !saving.value, onClick = {
                    MainActivityKtExternalSyntheticLambda280(
                        model,
                        UserPlaylist(page.browseId.removePrefix("VL"), page.browseId, page.title),
                        songsState,
                        saving,
                        { _: UserPlaylist -> songsState.value = UiState.Success(order.toList()) },
                        context,
                        editing,
                    ).invoke(order.toList())
                }) { Text(if (saving.value) "Saving…" else "Save order") }
            }
        }
        // Rows are matched by position, not by song. If the song at row 2 is playing and the user
        // moves it up, row 2 keeps the marker and the moved song at row 1 does not.
        order.forEachIndexed { index, song ->
            Row(Modifier.clickable(enabled = controller != null) {
                // The click is disabled when controller is null, so the !! is reached only with a
                // controller. The full order plus the tapped index are passed, so the queue
                // matches the screen and playback starts at that row.
                playDetailSongs(
                    onOpenPlayer, page, model, onSongStarted, scope, playingIndex, playingFrom,
                    controller!!, playerState, order.toList(), index
                )
            }) {
                // Both parts must match. The same index playing from a different page does not
                // mark this row.
                val playing = playingFrom.value == page.browseId && playingIndex.intValue == index
                Text((if (playing) "▶ " else "") + "${song.title} · ${song.artist}", Modifier.weight(1f).padding(8.dp))
                if (editing.value) {
                    // With five songs, Up is disabled on row 0 and Down on row 4. move also
                    // ignores a target outside order.indices.
                    TextButton(enabled = index > 0, onClick = { move(index, index - 1) }) { Text("Up") }
                    TextButton(enabled = index < order.lastIndex, onClick = { move(index, index + 1) }) { Text("Down") }
                }
            }
        }
    }
}
