package com.music.tunesly.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.music.tunesly.data.tuneslycloud.TuneslyPublicProfile

/**
 * The profile card's top-artist chips: one rounded chip per artist, in the profile's order.
 * [classId] is the id the shared lambda class gave this body (16).
 */
class ArtistChipsLambda(private val profile: TuneslyPublicProfile, val classId: Int) {
    @Composable
    fun Chips() {
        for (artist in profile.topArtists) {
            Text(
                artist.toString(),
                Modifier.clip(RoundedCornerShape(50)).background(Color(0x1FFFFFFF)).padding(horizontal = 12.dp, vertical = 6.dp),
                color = Color.White,
                style = MaterialTheme.typography.labelLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
