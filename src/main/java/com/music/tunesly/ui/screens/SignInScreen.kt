/*
 * Collects a cookie header and an optional account id in two local fields and hands them, as a
 * CapturedSession, to MainActivityKtExternalSyntheticLambda280 together with the model, the
 * navigator, the mode and the local states. Whether the model reports a signed-in user picks both
 * the heading and the mode, so the same form adds a further account once one is signed in.
 */
package com.music.tunesly.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.music.tunesly.MainActivityKtExternalSyntheticLambda280
import com.music.tunesly.auth.CapturedSession
import com.music.tunesly.auth.WebSessionMode
import com.music.tunesly.ui.MainViewModel
import com.music.tunesly.ui.navigation.AppNavigator

/**
 * Sign in with a captured web session. The sign-in page hands back the session's cookie header
 * (and account id); the form hands it to the view model to sign in, and the callback reports into
 * [busy], [error] and [attempts] and leaves the screen on success.
 */
@Composable
fun SignInScreen(model: MainViewModel, navigator: AppNavigator) {
    val signedIn by model._signedIn.collectAsState()
    val cookies = remember { mutableStateOf("") }
    val accountId = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val attempts = remember { mutableIntStateOf(0) }
    // Recomputed on each recomposition, so a change of signedIn while the screen shows changes the
    // mode the next attempt uses.
    val mode = if (signedIn) WebSessionMode.ADD_ACCOUNT else WebSessionMode.SIGN_IN
    Column(Modifier.padding(8.dp)) {
        Text(if (signedIn) "Add an account" else "Sign in", style = MaterialTheme.typography.titleLarge)
        OutlinedTextField(cookies.value, { cookies.value = it }, Modifier.fillMaxWidth(), label = { Text("Session cookies") })
        OutlinedTextField(accountId.value, { accountId.value = it }, Modifier.fillMaxWidth(), label = { Text("Account id (optional)") })
        // Blank or whitespace-only cookies keep the button off, and busy turns it off during an
        // attempt; the screen itself only ever sets busy to true, so the button comes back on only
        // when the callback clears it. An account id of only spaces trims to empty and is sent as
        // null.
        TextButton(enabled = cookies.value.isNotBlank() && !busy.value, onClick = {
            busy.value = true
            error.value = null
            MainActivityKtExternalSyntheticLambda280(model, mode, navigator, busy, error, attempts, cookies)
                .invoke(CapturedSession(cookies.value.trim(), accountId.value.trim().ifEmpty { null }))
        }) { Text(if (busy.value) "Signing in…" else "Sign in") }
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}
