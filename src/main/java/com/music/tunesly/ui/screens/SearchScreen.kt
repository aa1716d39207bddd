/*
 * Search screen: a query field with a Go button, the recent-search content, then the results as
 * rows. Searches and query text feed a history list of up to 20 entries, newest first. The recent
 * rows are filtered from that history on every keystroke and after every search. The list content
 * and the classes below build the recent part of the LazyColumn. Tapping a recent entry runs the
 * same search path as Go. Results are split into tracks, which go to onSongClick, and browse
 * items, which go to onBrowseClick.
 */
package com.music.tunesly.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.music.tunesly.MainActivityKtExternalSyntheticLambda280
import com.music.tunesly.data.YtMusicRepository
import com.music.tunesly.data.model.SearchFilter
import com.music.tunesly.data.model.SearchResult
import com.music.tunesly.data.model.ShelfItem
import com.music.tunesly.data.model.Song
import kotlinx.coroutines.launch

/** Search: a query field, the recent searches and suggestions list content, then the results. */
@Composable
fun SearchScreen(onSongClick: (Song) -> Unit, onBrowseClick: (ShelfItem) -> Unit) {
    // Searches run in this scope, which is tied to the screen, so a search still running is
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val query = remember { mutableStateOf("") }
    val suggestions = remember { mutableStateOf(false) }
    val feedback = remember { mutableStateOf<String?>(null) }
    // Newest first, with no duplicates and at most 20 entries. runSearch is the only place that
    // adds to it.
    val history = remember { mutableStateOf(listOf<String>()) }
    val recent = remember { mutableStateOf(listOf<String>()) }
    val results = remember { mutableStateOf(listOf<SearchResult>()) }
    // The recent rows are the earlier searches that contain the query.
    val refreshRecent = {
        recent.value = history.value.filter { it.contains(query.value.trim(), ignoreCase = true) && it != query.value }
    }
    // distinct keeps the first copy, so searching again moves an entry to the front. For example,
    // history [b, a] plus a search for a gives [a, b, a], then [a, b].
    val runSearch = { text: String ->
        query.value = text
        history.value = (listOf(text) + history.value).distinct().take(20)
        refreshRecent()
        scope.launch {
            // Always filtered to songs. A failure sets only feedback, so the previous results stay
            // on screen.
            YtMusicRepository.search(text, SearchFilter.SONGS)
                .onSuccess { results.value = it; feedback.value = if (it.isEmpty()) "No results for \"$text\"" else null }
                .onFailure { feedback.value = it.message ?: "Search failed" }
        }
        Unit
    }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.padding(8.dp)) {
            // Each keystroke updates the query and refilters the recent rows.
            OutlinedTextField(query.value, { query.value = it; refreshRecent() }, Modifier.weight(1f), label = { Text("Search") }, singleLine = true)
            // Disabled for a blank query. The search uses the trimmed text, so history stores it
            // without surrounding spaces.
            TextButton(enabled = query.value.isNotBlank(), onClick = { runSearch(query.value.trim()) }) { Text("Go") }
        }
        // Built from the screen's states and callbacks. Clearing empties the history and then
        // refilters the recent rows. A tapped entry is turned into text and searched like a typed
        // query.
        val listContent = MainActivityKtExternalSyntheticLambda280(
            query,
            { history.value = emptyList(); refreshRecent() },
            { suggestions.value = !suggestions.value },
            suggestions,
            feedback,
            recent,
            { entry: Any? -> runSearch(entry.toString()) },
        )
        LazyColumn(Modifier.fillMaxSize()) {
            // Adds the recent-search items to the LazyColumn's scope before the results, so they
            // sit above them.
            listContent.invoke(this)
            // These rows are given no key, so rows are matched by position when the results
            // change.
            items(results.value) { result ->
                when (result) {
                    is SearchResult.Track -> Text(
                        "${result.song.title} · ${result.song.artist}",
                        Modifier.fillMaxWidth().clickable { onSongClick(result.song) }.padding(8.dp),
                    )
                    is SearchResult.Browse -> Text(
                        "${result.item.title} · ${result.item.subtitle}",
                        Modifier.fillMaxWidth().clickable { onBrowseClick(result.item) }.padding(8.dp),
                    )
                }
            }
        }
    }
}

/** Empty-query content: clears the recent searches ([onClear]) or switches suggestions ([onToggle]). */
class RecentSearchActionsLambda(
    private val onClear: () -> Unit,
    private val onToggle: () -> Unit,
    val id: Int,
) {
    /**
     * Drawn inside the list content, so both buttons scroll with the list.
     */
    @Composable
    operator fun invoke() {
        Row {
            TextButton(onClick = onClear) { Text("Clear recent searches") }
            TextButton(onClick = onToggle) { Text("Suggestions on/off") }
        }
    }
}

/** Key of a recent-search entry: its text. */
class RecentSearchKeyLambda(val id: Int) : (Any?) -> Any {
    /**
     * The key is the entry's text, so two entries with the same text would share a key. A null
     * entry gives "null".
     */
    override fun invoke(entry: Any?): Any = entry.toString()
}

/** Key of row [index]: [keyOf] applied to that entry. */
class RecentSearchRowKeyLambda(
    private val keyOf: (Any?) -> Any,
    private val items: List<*>,
    val id: Int,
) : (Int) -> Any {
    /**
     * Looks up the entry by index, so an index outside items throws.
     */
    override fun invoke(index: Int): Any = keyOf(items[index])
}

/** Content type of row [index]: every recent row is of one type. */
class RecentSearchRowTypeLambda(private val items: List<*>, val id: Int) : (Int) -> Any? {
    /**
     * Returns the single "recent" type for any valid index and null outside the list.
     */
    override fun invoke(index: Int): Any? = if (index in items.indices) "recent" else null
}

/** Row [index]: the entry's text; tapping searches for it. */
class RecentSearchRowLambda(
    val id: Int,
    private val items: List<*>,
    private val onSearch: (Any?) -> Unit,
) {
    @Composable
    operator fun invoke(index: Int) {
        // The same entry that is shown is the one passed to onSearch on tap.
        val entry = items[index]
        Text(entry.toString(), Modifier.fillMaxWidth().clickable { onSearch(entry) }.padding(8.dp))
    }
}

/** The fixed items of the search list: its header and the suggestions label. */
object SearchListItems {
    /**
     * Kept in one object, so these item lambdas are shared rather than rebuilt on each
     * composition.
     */
    val recentSearchesHeader: @Composable androidx.compose.foundation.lazy.LazyItemScope.() -> Unit = {
        Text("Recent searches", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(8.dp))
    }
    /**
     * Small body text, so the label reads as secondary to the "Recent searches" header.
     */
    val suggestionsLabel: @Composable androidx.compose.foundation.lazy.LazyItemScope.() -> Unit = {
        Text("Suggestions", style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(8.dp))
    }
}
