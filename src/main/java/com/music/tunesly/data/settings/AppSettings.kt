/*
 * Holds the user's settings and some runtime player state as state flows, which the rest of the
 * app reads directly, for example the lyrics and cloud base URLs. Each flow starts at a built-in
 * default, and init replaces a default with any value found in the SharedPreferences file. Each
 * stored setter updates its flow first and then writes through store. A setter called before init
 * changes only memory, because store does nothing while prefs is null. The version-alignment and
 * smart-transition flows are never saved.
 */
package com.music.tunesly.data.settings

import android.content.Context
import android.content.SharedPreferences
import com.music.tunesly.data.lyrics.LyricsSource
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Streaming quality; maxKbps is the bitrate cap, Int.MAX_VALUE meaning no cap. */
enum class AudioQuality(val maxKbps: Int) {
    LOW(96),
    NORMAL(160),
    HIGH(256),
    /**
     * MAX and LOSSLESS have the same uncapped maxKbps, so the bitrate alone does not tell them
     * apart.
     */
    MAX(Int.MAX_VALUE),
    LOSSLESS(Int.MAX_VALUE),
}

/** Part of the track, as fractions 0..1 of its duration, where the smart transition runs. */
data class TransitionWindow(val start: Float, val end: Float)

/**
 * App settings as state flows. Before init they hold the defaults in memory; init loads the
 * stored values from SharedPreferences and every setter writes through to them.
 */
object AppSettings {
    private const val PREFS = "tunesly_settings"
    /**
     * Null until init runs; store checks it to decide whether a change reaches disk.
     */
    private var prefs: SharedPreferences? = null

    private val _useClassicSuggestions = MutableStateFlow(false)
    val useClassicSuggestions: StateFlow<Boolean> = _useClassicSuggestions.asStateFlow()

    /**
     * Every source starts switched on.
     */
    private val _lyricsSources = MutableStateFlow(LyricsSource.entries.toSet())
    /** The lyrics sources that are switched on. */
    val lyricsSources: StateFlow<Set<LyricsSource>> = _lyricsSources.asStateFlow()

    /**
     * Starts in the enum's declaration order: LRCLIB, KuGou, PaxSenix, BetterLyrics.
     */
    private val _lyricsSourceOrder = MutableStateFlow(LyricsSource.entries.toList())
    /** The order in which lyrics sources are asked. */
    val lyricsSourceOrder: StateFlow<List<LyricsSource>> = _lyricsSourceOrder.asStateFlow()

    private val _prioritizeSyllableSync = MutableStateFlow(false)
    val prioritizeSyllableSync: StateFlow<Boolean> = _prioritizeSyllableSync.asStateFlow()

    private val _audioQuality = MutableStateFlow(AudioQuality.MAX)
    val audioQuality: StateFlow<AudioQuality> = _audioQuality.asStateFlow()
    /**
     * Returns the stored choice as it is, read without collecting the flow.
     */
    val effectiveAudioQuality: AudioQuality get() = _audioQuality.value

    private val _translationLanguage = MutableStateFlow("")
    /** Target language of lyric translation; empty means off. */
    val translationLanguage: StateFlow<String> = _translationLanguage.asStateFlow()

    private val _shuffleEnabled = MutableStateFlow(false)
    val shuffleEnabled: StateFlow<Boolean> = _shuffleEnabled.asStateFlow()

    // Runtime state of the player, not stored.
    private val _versionAlignmentInProgress = MutableStateFlow(false)
    val versionAlignmentInProgress: StateFlow<Boolean> = _versionAlignmentInProgress.asStateFlow()
    private val _smartTransitionWindow = MutableStateFlow<TransitionWindow?>(null)
    val smartTransitionWindow: StateFlow<TransitionWindow?> = _smartTransitionWindow.asStateFlow()

    // Base URLs of the outside services.
    private val _ytMusicBaseUrl = MutableStateFlow("https://music.youtube.com")
    val ytMusicBaseUrl: StateFlow<String> = _ytMusicBaseUrl.asStateFlow()
    private val _cloudBaseUrl = MutableStateFlow("https://cloud.tunesly.app")
    val cloudBaseUrl: StateFlow<String> = _cloudBaseUrl.asStateFlow()
    private val _lyricsBaseUrl = MutableStateFlow("https://lrclib.net")
    val lyricsBaseUrl: StateFlow<String> = _lyricsBaseUrl.asStateFlow()
    /** Null means the update check uses AppUpdateChecker.UPDATE_ENDPOINTS as given. */
    private val _updateBaseUrl = MutableStateFlow<String?>(null)
    val updateBaseUrl: StateFlow<String?> = _updateBaseUrl.asStateFlow()

    /**
     * Only keys present in the file override a flow; a missing key keeps the current value, which
     * is the default or a value set before init. The preferences come from the application
     * context, so any context may be passed.
     */
    fun init(context: Context) {
        val p = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs = p
        _useClassicSuggestions.value = p.getBoolean("classic_suggestions", _useClassicSuggestions.value)
        // Stored as comma-joined enum names, and unknown names are dropped: "LRCLIB,FOO" gives
        // {LRCLIB}, and an empty stored string, saved when every source is switched off, gives an
        // empty set.
        p.getString("lyrics_sources", null)?.let { _lyricsSources.value = sourcesOf(it).toSet() }
        p.getString("lyrics_order", null)?.let { _lyricsSourceOrder.value = sourcesOf(it) }
        _prioritizeSyllableSync.value = p.getBoolean("syllable_sync", _prioritizeSyllableSync.value)
        // A stored name that matches no AudioQuality leaves the current value, which is MAX unless
        // it was set earlier.
        p.getString("audio_quality", null)?.let { name ->
            AudioQuality.entries.firstOrNull { it.name == name }?.let { _audioQuality.value = it }
        }
        _translationLanguage.value = p.getString("translation_language", null) ?: _translationLanguage.value
        _shuffleEnabled.value = p.getBoolean("shuffle", _shuffleEnabled.value)
        _ytMusicBaseUrl.value = p.getString("yt_base_url", null) ?: _ytMusicBaseUrl.value
        _cloudBaseUrl.value = p.getString("cloud_base_url", null) ?: _cloudBaseUrl.value
        _lyricsBaseUrl.value = p.getString("lyrics_base_url", null) ?: _lyricsBaseUrl.value
        // A missing key reads as null here, so updateBaseUrl stays null until setServiceBaseUrl
        // stores a value.
        _updateBaseUrl.value = p.getString("update_base_url", null) ?: _updateBaseUrl.value
    }

    fun setUseClassicSuggestions(enabled: Boolean) {
        _useClassicSuggestions.value = enabled
        store { putBoolean("classic_suggestions", enabled) }
    }

    fun setLyricsSources(sources: Set<LyricsSource>) {
        _lyricsSources.value = sources
        // The names are written in the set's iteration order; only lyrics_order carries the order
        // that is asked.
        store { putString("lyrics_sources", sources.joinToString(",") { it.name }) }
    }

    fun setLyricsSourceOrder(order: List<LyricsSource>) {
        _lyricsSourceOrder.value = order
        store { putString("lyrics_order", order.joinToString(",") { it.name }) }
    }

    fun setPrioritizeSyllableSync(enabled: Boolean) {
        _prioritizeSyllableSync.value = enabled
        store { putBoolean("syllable_sync", enabled) }
    }

    fun setAudioQuality(quality: AudioQuality) {
        _audioQuality.value = quality
        store { putString("audio_quality", quality.name) }
    }

    fun setTranslationLanguage(language: String) {
        _translationLanguage.value = language
        store { putString("translation_language", language) }
    }

    fun setShuffleEnabled(enabled: Boolean) {
        _shuffleEnabled.value = enabled
        store { putBoolean("shuffle", enabled) }
    }

    fun setVersionAlignmentInProgress(inProgress: Boolean) {
        _versionAlignmentInProgress.value = inProgress
    }

    fun setSmartTransitionWindow(window: TransitionWindow?) {
        _smartTransitionWindow.value = window
    }

    /** Points every outside service (YT Music, cloud, lyrics, updates) at one server. */
    fun setServiceBaseUrl(url: String) {
        val base = url.trimEnd('/')
        _ytMusicBaseUrl.value = base
        _cloudBaseUrl.value = base
        _lyricsBaseUrl.value = base
        _updateBaseUrl.value = base
        // All four keys are put through one editor and applied together.
        store {
            putString("yt_base_url", base)
            putString("cloud_base_url", base)
            putString("lyrics_base_url", base)
            putString("update_base_url", base)
        }
    }

    /**
     * Turns a stored comma list back into sources, keeping their order and skipping names that
     * match no LyricsSource.
     */
    private fun sourcesOf(names: String): List<LyricsSource> =
        names.split(',').mapNotNull { name -> LyricsSource.entries.firstOrNull { it.name == name } }

    /** Writes to the preferences once init has run; before that the change stays in memory. */
    private inline fun store(edit: SharedPreferences.Editor.() -> Unit) {
        // Before init this returns at once, and the edit block never runs.
        val editor = prefs?.edit() ?: return
        editor.edit()
        // apply writes asynchronously, so the flow already shows the new value before the change
        // reaches disk.
        editor.apply()
    }
}
