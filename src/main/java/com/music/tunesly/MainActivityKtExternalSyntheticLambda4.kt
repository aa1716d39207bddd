/*
 * Returns one of many unrelated no-argument values or side effects, chosen by classId. These
 * include fresh Compose state holders with their initial values, an HTTP client with one
 * interceptor, region codes taken from the locale, client properties and header values for
 * Discord, diagnostic strings, and one-time extractor setup in the default branch. The branches
 * share no state of their own; they only read or set global objects.
 */
// Branches 1 to 4 are serializer factories of the innertube library that the shrinker merged in.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.music.tunesly

import android.os.Build
import android.util.Base64
import android.webkit.CookieManager
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.runtime.ParcelableSnapshotMutableIntState
import androidx.compose.runtime.mutableStateOf
import com.metrolist.innertubex.models.response.PlayerResponse
import com.metrolist.innertubex.models.response.SelectActiveIdentityEndpoint
import com.music.tunesly.data.AppUpdateChecker
import com.music.tunesly.data.discord.SuperProperties
import com.music.tunesly.data.innertube.StreamResolver
import com.music.tunesly.data.settings.AppSettings
import com.music.tunesly.data.settings.AudioQuality
import com.music.tunesly.data.sources.SourceKind
import com.music.tunesly.data.sources.SourceRegistry
import com.music.tunesly.data.sources.StreamRequest
import com.music.tunesly.ui.replay.ReplayStoryPage
import okhttp3.OkHttpClient
import org.json.JSONObject
import org.schabi.newpipe.extractor.NewPipe
import java.util.Locale
import kotlin.text.Charsets

/** Several no-argument lambda bodies sharing one class; [classId] selects the body that runs. */
class MainActivityKtExternalSyntheticLambda4(
    private val classId: Int
) : Function0<Any?> {
    override fun invoke(): Any? {
        return when (classId) {
            // Each call creates a new int state starting at 0, so every caller gets its own
            // holder.
            0 -> ParcelableSnapshotMutableIntState(0)
            1 -> PlayerResponse.PlaybackTracking.`$r8$lambda$y6eF8xNZGUFmRaYRcIoFUw4NElg`()
            2 -> PlayerResponse.StreamingData.`$r8$lambda$m59DIPt6r69HaO_Nmf_5pZv04nM`()
            3 -> PlayerResponse.StreamingData.`$r8$lambda$z5nvKWdwPeXnYkRsUUcyBdGxcc8`()
            4 -> SelectActiveIdentityEndpoint.`$r8$lambda$iwJ9BZvOEhxfvSGMufHqFP2d0AM`()
            5 -> {
                // Builds a new client on every call, with one interceptor added before build so
                // that it applies to every request.
                return OkHttpClient.Builder().apply { 
                    interceptors().add(ImageUserAgentInterceptor()) 
                }.build()
            }
            6 -> {
                // Gives the first application locale as a language tag, or null when the app
                // locale list is empty.
                return AppCompatDelegate.getApplicationLocales().get(0)?.toLanguageTag()
            }
            7 -> mutableStateOf(false)
            8 -> mutableStateOf(ReplayStoryPage.INTRO)
            9 -> mutableStateOf(null)
            10 -> mutableStateOf(false)
            11 -> mutableStateOf(null)
            12 -> mutableStateOf(false)
            13 -> {
                // Only sets a global flag; whatever download reads it must check it afterwards.
                AppUpdateChecker.downloadCancelled = true
                Unit
            }
            14 -> mutableStateOf(null)
            15 -> Unit
            16 -> mutableStateOf(null)
            17 -> mutableStateOf(false)
            18 -> {
                // The country is empty for a locale with only a language, and the length check
                // also rejects numeric regions such as "419"; both fall back to "us", while en_GB
                // gives "gb".
                val locale = Locale.getDefault().country
                return (if (locale.length == 2) locale else null).run { this?.lowercase(Locale.ROOT) ?: "us" }
            }
            19 -> {
                val locale = Locale.getDefault().country 
                // Same rule as the branch above, but upper case: en_GB gives "GB" and a locale
                // with no country gives "US".
                return (if (locale.length == 2) locale else null).run { this?.uppercase(Locale.ROOT) ?: "US" }
            }
            // A new object is built on each call, so the three random UUIDs differ every time.
            // client_event_source is stored as an explicit JSON null rather than left out.
            20 -> JSONObject().apply { 
                put("os", "Android")
                put("browser", "Discord Android")
                put("device", Build.DEVICE)
                put("system_locale", Locale.getDefault().toString())
                put("client_version", "314.13 - Stable")
                put("release_channel", "googleRelease")
                put("device_vendor_id", java.util.UUID.randomUUID().toString())
                put("client_uuid", java.util.UUID.randomUUID().toString())
                put("client_launch_id", java.util.UUID.randomUUID().toString())
                put("os_version", Build.VERSION.RELEASE)
                put("os_sdk_version", Build.VERSION.SDK_INT.toString())
                put("client_build_number", 314013)
                put("client_event_source", JSONObject.NULL)
                put("design_id", 0)
            }
            21 -> {
                // The stored properties are turned into JSON text, encoded as UTF-8 and then as
                // Base64 with NO_WRAP, so the result is one line with no newlines.
                val json = SuperProperties.superProperties.toString()
                return Base64.encodeToString(json.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
            }
            22 -> "Discord-Android/314013;RNA"
            23 -> {
                // Substitution applies when a YouTube source exists but is not the first active one.
                val substitution = SourceRegistry.activeForPlayback().indexOfFirst { it.kind == SourceKind.YOUTUBE } > 0
                // Lossless maps to a Lossless request. Otherwise a max of Int.MAX_VALUE means no
                // cap and gives Best, and any other limit gives Capped, for example 256 gives
                // Capped(256).
                val quality = AppSettings.effectiveAudioQuality
                val target = if (quality == AudioQuality.LOSSLESS) StreamRequest.Lossless else {
                    val kbps = quality.maxKbps
                    if (kbps == Int.MAX_VALUE) StreamRequest.Best else StreamRequest.Capped(kbps)
                }
                // The request appears in the string through its toString.
                return "sources: substitution=$substitution request=$target"
            }
            24 -> listOf(
                "build: 2.4.6 (release)",
                "device: ${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE}",
            )
            25 -> AppSettings.effectiveAudioQuality.maxKbps 
            // True only when getting the cookie manager does not throw, which can happen when the
            // platform WebView cannot be loaded.
            26 -> runCatching { CookieManager.getInstance() }.isSuccess
            27 -> null
            28 -> Int.MAX_VALUE
            else -> {
                // Any classId outside 0 through 28 lands here and sets up the extractor with the
                // resolver's downloader each time it is invoked.
                NewPipe.init(StreamResolver.OkHttpDownloader())
                Unit
            }
        }
    }
}
