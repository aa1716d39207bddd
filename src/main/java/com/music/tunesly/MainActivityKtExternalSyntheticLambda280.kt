/*
 * Runs one of four callbacks chosen by classId, using values captured in seven slots. Branch 0
 * hands a captured web session to a coroutine on the view model's scope. Branch 1 stores a new
 * song list for a playlist, either locally or remotely. Branch 2 selects a playback source and
 * resets drag offsets, and the default branch fills a lazy list with search content. Each
 * secondary constructor fixes classId and routes its arguments into the slots, so the casts in
 * invoke hold only for the constructor that was used.
 */
// The lazy list scope of the default branch is the library's internal LazyListIntervalContent.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.music.tunesly

import android.content.Context
import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.MutableFloatState as ParcelableSnapshotMutableFloatState
import androidx.compose.runtime.MutableIntState as ParcelableSnapshotMutableIntState
import androidx.lifecycle.viewModelScope
import com.music.tunesly.auth.CapturedSession
import com.music.tunesly.auth.WebSessionMode
import com.music.tunesly.data.model.DetailPage
import com.music.tunesly.data.model.UiState
import com.music.tunesly.data.model.UserPlaylist
import com.music.tunesly.data.sources.SourceConfig
import com.music.tunesly.data.spotify.LocalPlaylist
import com.music.tunesly.data.spotify.LocalPlaylistStore
import com.music.tunesly.data.tuneslycloud.TuneslyCloudManager
import com.music.tunesly.ui.MainViewModel
import com.music.tunesly.ui.CloudPlaylistOrderSync
import com.music.tunesly.ui.components.FeedbackLineLambda
import com.music.tunesly.ui.navigation.AppNavigator
import com.music.tunesly.ui.screens.SearchListItems
import com.music.tunesly.ui.screens.RecentSearchRowLambda
import com.music.tunesly.ui.screens.RecentSearchKeyLambda
import com.music.tunesly.ui.screens.RecentSearchRowTypeLambda
import com.music.tunesly.ui.screens.RecentSearchRowKeyLambda
import com.music.tunesly.ui.screens.RecentSearchActionsLambda
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Several lambda bodies sharing one class; [classId] selects the body that runs,
 * the captured values sit in the seven slots.
 */
class MainActivityKtExternalSyntheticLambda280 private constructor(
    private val classId: Int,
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val fourth: MutableState<*>,
    private val fifth: MutableState<*>,
    private val sixth: Any?,
    private val seventh: MutableState<*>
) : Function1<Any?, Any?> {
    /**
     * The meaning of argument depends on the branch: a CapturedSession for 0, the new song list for 1,
     * the LazyListIntervalContent for the default branch, and nothing for 2, which ignores it.
     */
    override fun invoke(argument: Any?): Any? {
        return when (classId) {
            0 -> {
                // The callback bundles the session mode, navigator and three state holders, and is
                // passed into the launched coroutine so it can report back to the UI.
                val callback = WebSessionSignInLambda(
                    second as WebSessionMode,
                    third as AppNavigator,
                    this.fourth,
                    this.fifth,
                    sixth as ParcelableSnapshotMutableIntState,
                    this.seventh
                )
                val viewModel = first as MainViewModel
                // Account and profile ids are read before launching, so the coroutine gets the
                // values that were active when the session arrived even if they change later;
                // either may be null.
                val accountId = viewModel._activeAccountId.value as String?
                val profileId = viewModel._activeProfileId.value as String?
                viewModel.viewModelScope.launch(
                    block = CapturedSessionApply(
                        argument as CapturedSession,
                        viewModel,
                        accountId,
                        profileId,
                        callback,
                        second as WebSessionMode,
                    )
                )
                // launch returns at once, so the result is Unit before the session work has
                // finished.
                Unit
            }
            1 -> {
                val playlist = this.second as UserPlaylist
                val updateLocal = this.third as Function1<*, *>
                val songs = argument as List<Nothing>
                // Existing songs count only when the UI state is a Success holding a list; a
                // loading, error or null state falls back to an empty list, which only the remote
                // path below uses.
                val uiState = this.fourth.value as UiState<*>?
                val successState = uiState as? UiState.Success<*>
                val data = successState?.data as List<*>?
                var existing = data
                if (existing == null) {
                    existing = emptyList<Any?>()
                }
                (this.fifth as MutableState<Boolean>).value = true
                val onFinished = PlaylistReorderDoneLambda(
                    updateLocal,
                    sixth as Context,
                    playlist,
                    fifth as MutableState<Boolean>,
                    this.seventh
                )
                val viewModel = first as MainViewModel
                val playlistId = playlist.playlistId
                // A local playlist is updated in memory, on disk and on the detail stack before
                // onFinished runs, with no waiting on network work.
                if (MainViewModel.isLocalPlaylistRef(playlist)) {
                    val cloudId = MainViewModel.cloudPlaylistIdOf(playlistId)
                    // Prefixes are stripped in order, so "local:playlist:VLabc" becomes "VLabc"
                    // and then "abc"; an id with neither prefix passes through unchanged.
                    val localId = playlistId.removePrefix("local:playlist:")
                        .removePrefix("VL")
                    val localState = LocalPlaylistStore._playlists
                    val currentLocal = localState.value as Iterable<LocalPlaylist>
                    val localDestination = ArrayList<LocalPlaylist>(
                        if (currentLocal is Collection<*>) currentLocal.size else 10
                    )
                    for (loop in currentLocal) {
                        val item = loop
                        // An entry gets the new songs when its id equals the stripped id or the
                        // full id, or its browseId equals the full id. Every other entry is kept
                        // as is, so the store keeps its size and order, and all entries that match
                        // are updated.
                        localDestination += if (item.id != localId && item.id != playlistId) {
                            if (item.browseId == playlistId) {
                                item.copy(songs = songs)
                            } else {
                                item
                            }
                        } else {
                            item.copy(songs = songs)
                        }
                    }
                    val updated = localDestination
                    localState.value = updated
                    // The same list is published to the in-memory state first and then persisted,
                    // so readers see the change even before the write completes.
                    LocalPlaylistStore.persist(updated)
                    val detailStack = viewModel._detailStack
                    val currentStack = detailStack.value as Iterable<DetailPage>
                    val stackDestination = ArrayList<DetailPage>(
                        if (currentStack is Collection<*>) currentStack.size else 10
                    )
                    for (loop in currentStack) {
                        val item = loop
                        // Only pages for this playlist whose songs already loaded as Success are
                        // rewritten, with artwork taken from the page's own thumbnail; pages in
                        // any other state are left alone.
                        stackDestination += if (item.browseId == playlist.browseId && item.songs is UiState.Success<*>) {
                            item.copy(
                                songs = UiState.Success(MainViewModel.withArtwork(item.thumbnailUrl, songs))
                            )
                        } else {
                            item
                        }
                    }
                    detailStack.value = stackDestination
                    // Cloud sync runs on the IO dispatcher only when logged in and the cloud id
                    // does not start with "sp_local_". It is not awaited, so onFinished(true)
                    // below fires whether or not that sync later succeeds.
                    if (TuneslyCloudManager.isLoggedIn() && !cloudId.startsWith("sp_local_")) {
                        viewModel.viewModelScope.launch(
                            Dispatchers.IO,
                            block = CloudPlaylistOrderSync(cloudId, songs)
                        )
                    }
                    onFinished.invoke(true)
                } else if (!viewModel.requireSignIn()) {
                    // A non-local playlist needs a signed-in user; when requireSignIn returns
                    // false, failure is reported and no work is launched.
                    onFinished.invoke(false)
                } else {
                    // The remote save gets the previous song list alongside the new one and
                    // receives onFinished, so completion is reported from inside the coroutine
                    // rather than here.
                    viewModel.viewModelScope.launch(
                        block = PlaylistRemoteOrderSave(
                            playlist,
                            existing,
                            songs,
                            viewModel,
                            onFinished,
                        )
                    )
                }
                Unit
            }
            2 -> {
                // Selecting a source stores its id, zeroes the snapped offset, records the
                // source's index in the current list and copies the anchor into the accumulated
                // offset. indexOfFirst gives -1 when the id is not in the list.
                val source = this.first as SourceConfig
                val snappedOffset = second as ParcelableSnapshotMutableFloatState
                val rawOffset = sixth as ParcelableSnapshotMutableIntState
                val swapAnchor = third as ParcelableSnapshotMutableFloatState
                val accumulated = seventh as ParcelableSnapshotMutableFloatState
                (this.fourth as MutableState<Any?>).value = source.id
                snappedOffset.floatValue = 0.0f
                val sources = this.fifth.value as List<SourceConfig>
                rawOffset.intValue = sources.indexOfFirst { item -> item.id == source.id }
                accumulated.floatValue = swapAnchor.floatValue
                Unit
            }
            else -> {
                // Items are added in this order: a fixed header, then either the empty-query
                // content or an optional suggestions item, an optional feedback item and one row
                // per recent entry.
                val recent = this.third as MutableState<*>
                val search = this.fourth
                val suggestions = this.fifth
                val onSearch = sixth as (Any?) -> Unit
                val lazyItems = argument as LazyListIntervalContent
                lazyItems.item(content = SearchListItems.recentSearchesHeader)
                // An empty or whitespace-only query shows the empty-state content wired to the two
                // captured callbacks; the query state must hold a non-null String.
                if ((search.value as String).isBlank()) {
                    val emptyContent = RecentSearchActionsLambda(
                        first as Function0<Unit>,
                        second as Function0<Unit>,
                        0
                    )
                    lazyItems.item { emptyContent() }
                } else {
                    if (suggestions.value as Boolean) {
                        lazyItems.item(content = SearchListItems.suggestionsLabel)
                    }
                    // A null feedback message adds no item, so the recent rows follow the
                    // suggestions item directly.
                    val feedback = this.seventh.value as String?
                    if (feedback != null) {
                        val feedbackContent = FeedbackLineLambda(feedback, 7)
                        lazyItems.item { feedbackContent() }
                    }
                    val items = recent.value as List<*>
                    val destinationKey = RecentSearchKeyLambda(5)
                    val count = items.size
                    val keyBuilder = RecentSearchRowKeyLambda(
                        destinationKey,
                        items,
                        2
                    )
                    val contentTypeBuilder = RecentSearchRowTypeLambda(items, 26)
                    val itemBuilder = RecentSearchRowLambda(
                        1,
                        items,
                        onSearch
                    )
                    // The count is read once from the same list that the key, content-type and row
                    // builders index into, so all four agree on the entries.
                    lazyItems.items(
                        count,
                        keyBuilder,
                        contentTypeBuilder,
                        { index -> itemBuilder(index) }
                    )
                }
                Unit
            }
        }
    }

    /**
     * Slots arrive in slot order; the view model, mode and navigator fill the first three slots
     * and the int state goes into the sixth.
     */
    constructor(
        first: MainViewModel,
        second: WebSessionMode,
        third: AppNavigator,
        fourth: MutableState<*>,
        fifth: MutableState<*>,
        sixth: ParcelableSnapshotMutableIntState,
        seventh: MutableState<*>
    ) : this(0, first, second, third, fourth, fifth, sixth, seventh)

    /**
     * The arguments do not arrive in slot order: the update callback comes fifth but is stored in
     * the third slot, after the two state holders.
     */
    constructor(
        first: MainViewModel,
        second: UserPlaylist,
        fourth: MutableState<*>,
        fifth: MutableState<*>,
        third: Function1<*, *>,
        sixth: Context,
        seventh: MutableState<*>
    ) : this(1, first, second, third, fourth, fifth, sixth, seventh)

    /**
     * The arguments do not arrive in slot order: the target state comes second into the fourth
     * slot, and the anchor float comes sixth into the third slot.
     */
    constructor(
        first: SourceConfig,
        fourth: MutableState<*>,
        second: ParcelableSnapshotMutableFloatState,
        fifth: MutableState<*>,
        sixth: ParcelableSnapshotMutableIntState,
        third: ParcelableSnapshotMutableFloatState,
        seventh: ParcelableSnapshotMutableFloatState
    ) : this(2, first, second, third, fourth, fifth, sixth, seventh)

    /**
     * The arguments do not arrive in slot order: the query state comes first into the fourth slot,
     * and the recent-list state comes sixth into the third slot.
     */
    constructor(
        fourth: MutableState<*>,
        first: Function0<*>,
        second: Function0<*>,
        fifth: MutableState<*>,
        seventh: MutableState<*>,
        third: MutableState<*>,
        sixth: Function1<*, *>
    ) : this(3, first, second, third, fourth, fifth, sixth, seventh)

}
