/*
 * Walks a first-start flow through three steps held in one state: sign in, language choice, then
 * artist entry. The remembered actions move that state between steps, and Done writes the chosen
 * languages and artists to UserTasteProfile before calling onDone. The Replay story is drawn under
 * every step. It loads the public profile once and steps through its pages in a loop, showing the
 * profile card only past the intro.
 */
package com.music.tunesly.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.music.tunesly.MainActivityKtExternalSyntheticLambda4
import com.music.tunesly.data.taste.UserTasteProfile
import com.music.tunesly.data.tuneslycloud.TuneslyCloudManager
import com.music.tunesly.data.tuneslycloud.TuneslyPublicProfile
import com.music.tunesly.ui.onboarding.OnboardingStep
import com.music.tunesly.ui.player.AudioOutputSheetAction
import com.music.tunesly.ui.player.NowPlayingLayoutLambda
import com.music.tunesly.ui.replay.ReplayStoryPage

/**
 * Buttons appear in this order. A chosen language is stored by this exact text.
 */
private val LANGUAGES = listOf("English", "Hindi", "Punjabi", "Tamil", "Telugu", "Spanish", "Korean", "Japanese")

/**
 * First start: sign in, pick languages, pick artists (steps moved by AudioOutputSheetAction
 * cases 4–6); the choices go to UserTasteProfile. Below, the Replay story with the public profile card.
 */
@Composable
fun OnboardingScreen(onDone: () -> Unit, onSignIn: () -> Unit) {
    // The remembered actions below keep one instance each across recompositions. Continue and the
    // artists' Back use toLanguages, Next uses toArtists, and the languages' Back uses toAuth.
    val step = remember { mutableStateOf(OnboardingStep.AUTH) }
    val toAuth = remember { AudioOutputSheetAction(step, 4) }
    val toLanguages = remember { AudioOutputSheetAction(step, 5) }
    val toArtists = remember { AudioOutputSheetAction(step, 6) }
    // Remembered outside the step branches, so going Back and forth keeps the ticked languages and
    // the typed artists.
    val languages = remember { mutableStateListOf<String>() }
    val artists = remember { mutableStateOf("") }
    Column(Modifier.padding(8.dp).verticalScroll(rememberScrollState())) {
        Text("Welcome to Tunesly", style = MaterialTheme.typography.titleLarge)
        when (step.value) {
            OnboardingStep.AUTH -> Row {
                TextButton(onClick = onSignIn) { Text("Sign in") }
                TextButton(onClick = { toLanguages.invoke() }) { Text("Continue") }
            }
            OnboardingStep.LANGUAGES -> {
                Text("Languages you listen to")
                LANGUAGES.forEach { lang ->
                    TextButton(onClick = { if (!languages.remove(lang)) languages.add(lang) }) {
                        Text((if (lang in languages) "☑ " else "☐ ") + lang)
                    }
                }
                Row {
                    TextButton(onClick = { toAuth.invoke() }) { Text("Back") }
                    TextButton(onClick = { toArtists.invoke() }) { Text("Next") }
                }
            }
            OnboardingStep.ARTISTS -> {
                // The raw text is kept and split only on Done.
                OutlinedTextField(artists.value, { artists.value = it }, Modifier.fillMaxWidth(), label = { Text("Favourite artists, comma separated") })
                Row {
                    TextButton(onClick = { toLanguages.invoke() }) { Text("Back") }
                    // split(',') does not trim, so "Ana, Ben" stores "Ana" and " Ben". An empty
                    // field stores a list holding one empty string.
                    TextButton(onClick = {
                        UserTasteProfile.setPreferredLanguages(languages.toList())
                        UserTasteProfile.setPersonalArtists(artists.value.split(','))
                        onDone()
                    }) { Text("Done") }
                }
            }
        }
        // Drawn after the when block, so it stays visible whatever the step.
        ReplayStory()
    }
}

/** The Replay story: starts at its intro; past it, the public profile card. */
@Composable
private fun ReplayStory() {
    @Suppress("UNCHECKED_CAST")
    val page = remember { MainActivityKtExternalSyntheticLambda4(8).invoke() as MutableState<ReplayStoryPage> }
    val profile = remember { mutableStateOf<TuneslyPublicProfile?>(null) }
    val failure = remember { mutableStateOf<String?>(null) }
    // Runs once when the story enters composition. On success the profile is set; on failure its
    // message is set, which may be null.
    LaunchedEffect(Unit) {
        TuneslyCloudManager.publicProfile().onSuccess { profile.value = it }.onFailure { failure.value = it.message }
    }
    // The enum name is lowercased with underscores turned into spaces, so TOP_SONGS reads "top
    // songs".
    Text("Your Replay: ${page.value.name.lowercase().replace('_', ' ')}", style = MaterialTheme.typography.titleMedium)
    // Wraps round: from OUTRO (ordinal 4), (4 + 1) % 5 is 0, which is INTRO.
    TextButton(onClick = { page.value = ReplayStoryPage.entries[(page.value.ordinal + 1) % ReplayStoryPage.entries.size] }) {
        Text("Next page")
    }
    val shown = profile.value
    if (page.value != ReplayStoryPage.INTRO) {
        // Until the profile arrives, the page shows the failure message, or "Loading profile…"
        // when there is none, including a failure without a message.
        if (shown != null) NowPlayingLayoutLambda(shown, shown.listenHours).ProfileCard()
        else Text(failure.value ?: "Loading profile…")
    }
}
