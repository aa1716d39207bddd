package com.music.tunesly

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.music.tunesly.data.model.UserPlaylist

/**
 * Ends a playlist reorder (MainActivityKtExternalSyntheticLambda280 branch 1), invoked with whether the
 * new order was saved. [saving] goes back to false. On success [updateLocal] gets the playlist, so the
 * caller refreshes what it shows of it, and [editing] (Boolean, the reorder mode) ends; on failure a
 * toast says so and the reorder mode stays, so the user can try again.
 */
@Suppress("UNCHECKED_CAST")
class PlaylistReorderDoneLambda(
    private val updateLocal: Function1<*, *>,
    private val context: Context,
    private val playlist: UserPlaylist,
    private val saving: MutableState<Boolean>,
    editing: MutableState<*>,
) : (Boolean) -> Unit {
    private val editing = editing as MutableState<Boolean>

    override fun invoke(saved: Boolean) {
        saving.value = false
        if (saved) {
            (updateLocal as (UserPlaylist) -> Unit)(playlist)
            editing.value = false
        } else {
            Toast.makeText(context, "Couldn't save the new order of \"${playlist.title}\"", Toast.LENGTH_SHORT).show()
        }
    }
}
