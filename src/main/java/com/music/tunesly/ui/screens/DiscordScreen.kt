/*
 * Shows two request headers, each as "name: value", followed by the SuperProperties object printed
 * with toString(2). Each header value is the result of calling the shared action built with that
 * id, turned into text.
 */
package com.music.tunesly.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.music.tunesly.MainActivityKtExternalSyntheticLambda4
import com.music.tunesly.data.discord.SuperProperties

/** Discord connect: the headers the Discord client sends (super properties and user agent). */
@Composable
fun DiscordScreen() {
    // The headers are computed once when the screen enters composition. Recomposition keeps the
    // same strings until the screen leaves and is composed again.
    val headers = remember {
        listOf(
            "X-Super-Properties" to MainActivityKtExternalSyntheticLambda4(21).invoke().toString(),
            "User-Agent" to MainActivityKtExternalSyntheticLambda4(22).invoke().toString(),
        )
    }
    Column(Modifier.padding(8.dp).verticalScroll(rememberScrollState())) {
        Text("Discord", style = MaterialTheme.typography.titleLarge)
        // Each header gets its own line in list order: X-Super-Properties first, then User-Agent.
        headers.forEach { (name, value) -> Text("$name: $value", Modifier.padding(vertical = 4.dp)) }
        // SuperProperties holds the client-properties object the Base64 header above encodes.
        Text("Properties: ${SuperProperties.superProperties.toString(2)}")
    }
}
