/*
 * Picks the update-version endpoints for this build, holds state flows for an available update and
 * its download, and decides whether a remote version name is newer than BuildConfig.VERSION_NAME.
 * isNewer parses both names with parseVersion into numeric parts plus a pre-release flag, then
 * compares them part by part. Each flow pairs a mutable backing field with a read-only StateFlow
 * view over it.
 */
package com.music.tunesly.data

import com.music.tunesly.BuildConfig
import com.music.tunesly.data.settings.AppSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

/**
 * Version endpoints of our own update server and comparison of a remote
 * version name against BuildConfig.VERSION_NAME.
 */
object AppUpdateChecker {

    /**
     * Volatile so that a write from one thread is seen by readers on other threads without
     * locking.
     */
    @Volatile
    var downloadCancelled: Boolean = false

    /** Builds whose applicationId ends in ".test" point at the test channel. */
    val UPDATE_ENDPOINTS: List<String> = if (BuildConfig.APPLICATION_ID.endsWith(".test"))
        listOf("https://updates.example/downloads/test-version.json")
    else
        // Primary: API.
        // Fallback: HTTPS on bare IP.
        listOf(
            "https://updates.example/api/app/version",
            "https://203.0.113.10:5050/api/app/version",
        )

    /**
     * Unknown keys are ignored and parsing is lenient, so extra fields in a response do not make
     * decoding fail.
     */
    val json = Json {
        isLenient = true
        ignoreUnknownKeys = true
    }

    val _available = MutableStateFlow<ParsedVersion?>(null)
    /**
     * Read-only view of _available; it starts as null.
     */
    val available: StateFlow<ParsedVersion?> = _available.asStateFlow()

    val _download = MutableStateFlow<DownloadState>(DownloadState.Idle)
    val download: StateFlow<DownloadState> = _download.asStateFlow()

    /**
     * Whether [remote] is newer than the installed version, respecting pre-release ordering:
     *   1.4.0 (stable)            > 1.4.0-beta
     *   1.4.0-beta (test build)   = 1.4.0-beta (current) → no update
     *   1.4.1 (patch bump)        > 1.4.0-beta
     */
    fun isNewer(remote: String): Boolean {
        val remoteVersion = parseVersion(remote)
        val current = parseVersion(BuildConfig.VERSION_NAME)
        // Missing trailing parts count as 0, so 1.4 and 1.4.0 compare equal. The first differing
        // part decides: 1.5.0 against 1.4.9 returns true at index 1.
        val count = maxOf(remoteVersion.parts.size, current.parts.size)
        for (i in 0 until count) {
            val remotePart = remoteVersion.parts.getOrElse(i) { 0 }
            val currentPart = current.parts.getOrElse(i) { 0 }
            if (remotePart != currentPart) return remotePart > currentPart
        }
        // Same numeric parts — treat suffixed variants as prerelease (below plain release).
        return current.isPreRelease && !remoteVersion.isPreRelease
    }

    data class ParsedVersion(
        val parts: List<Int>,
        val isPreRelease: Boolean,
    )

    /** The version record an update endpoint answers with. */
    @Serializable
    data class RemoteVersion(val version: String)

    /**
     * Asks the endpoints in order and takes the first version record that parses; [available] becomes it when it
     * isNewer, else null. The AppSettings.updateBaseUrl setting, when set, replaces the endpoints' host (their paths
     * stay), so runs against a local server never call the hosts above. Null when no endpoint answered.
     */
    suspend fun check(): ParsedVersion? = withContext(Dispatchers.IO) {
        val base = AppSettings.updateBaseUrl.value
        val endpoints = if (base == null) UPDATE_ENDPOINTS
        else UPDATE_ENDPOINTS.map { base.trimEnd('/') + it.toHttpUrl().encodedPath }.distinct()
        for (url in endpoints) {
            val body = runCatching {
                Http.client.newCall(Request.Builder().url(url).build()).execute()
                    .use { if (it.isSuccessful) it.body?.string() else null }
            }.getOrNull() ?: continue
            val remote = runCatching { json.decodeFromString<RemoteVersion>(body) }.getOrNull() ?: continue
            _available.value = if (isNewer(remote.version)) parseVersion(remote.version) else null
            return@withContext _available.value
        }
        null
    }

    sealed interface DownloadState {
        data object Idle : DownloadState
    }

    /**
     * Only a flag survives, not the tag itself, so 1.4.0-beta and 1.4.0-rc parse identically and
     * isNewer sees no update between them.
     */
    fun parseVersion(s: String): ParsedVersion {
        // For "1.4.1-beta": main part = "1.4.1", prerelease tag "beta".
        // For "1.4.1":      main part = "1.4.1", no prerelease tag.
        val (mainPart, qualifier) = if ('-' in s) {
            // Everything from the first '-' onward is dropped; only the presence of a tag is
            // recorded.
            s.substringBefore('-') to true
        } else {
            s to false
        }
        // Segments that are not integers become 0 instead of being dropped, so 1.x.2 parses to [1,
        // 0, 2] and part positions stay aligned.
        val parts = mainPart.split('.')
            .mapNotNull { it.toIntOrNull() ?: 0 }   // tolerant of weird segments
        return ParsedVersion(parts = parts, isPreRelease = qualifier)
    }
}
