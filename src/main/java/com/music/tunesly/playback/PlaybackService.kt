package com.music.tunesly.playback

import android.net.Uri
import androidx.annotation.OptIn
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheWriter
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import coil3.disk.LaunchCleanupCoroutine
import com.music.tunesly.songMediaItem
import com.music.tunesly.data.BackgroundTasks
import com.music.tunesly.data.YtMusicRepository
import com.music.tunesly.data.innertube.PlaybackTracker
import com.music.tunesly.data.listentogether.ListenTogether
import com.music.tunesly.data.lyrics.LrcLine
import com.music.tunesly.data.model.Song
import com.music.tunesly.data.settings.AppSettings
import com.music.tunesly.data.settings.TransitionWindow
import com.music.tunesly.playback.smart.alignOffset
import com.music.tunesly.ui.identifyLyrics
import com.music.tunesly.ui.loadLyricsForSong
import com.music.tunesly.ui.replayCachedTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext

/**
 * The media3 playback service: one ExoPlayer behind a MediaSession. Songs are queued as media items
 * whose mediaId is the videoId; their audio comes from the stream URL (or the song's local file)
 * through a CacheDataSource on [AudioCache], keyed by videoId. On each track change the finished
 * play is reported (playback tracking and the listening report), the new song's lyrics are loaded,
 * a song already in the cache is replayed from disk, and a queue that has run out is extended with
 * fresh songs of the same vibe. The listen-together party state is fetched from the cloud.
 */
@OptIn(UnstableApi::class)
class PlaybackService : MediaSessionService() {
    lateinit var player: ExoPlayer
        private set
    private var session: MediaSession? = null
    private lateinit var cacheFactory: CacheDataSource.Factory
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /** Reports outlive the service, so the last play is still reported after onDestroy. */
    private val reportScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val partySync by lazy { PartySync(player) }

    /** Keys whose bitrate is being measured right now. */
    val measuringBitrate: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** Measured average bitrate (kbit/s: bytes * 8 / ms) per cache key. */
    val measuredBitrateCache = ConcurrentHashMap<String, Int>()

    private var currentSong: Song? = null
    private var tracking: PlaybackTracker.Session? = null
    private var positionJob: Job? = null
    private var lyricsJob: Job? = null
    /** Bumped on every track change; lookups started for an older song are dropped. */
    private var generation = 0L
    /** VideoIds whose cache entry was completed and replayed from disk already. */
    private val adopted: MutableSet<String> = ConcurrentHashMap.newKeySet()

    override fun onCreate() {
        super.onCreate()
        AudioCache.init(this)
        val upstream = DefaultDataSource.Factory(
            this, DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true)
        )
        cacheFactory = CacheDataSource.Factory()
            .setCache(checkNotNull(AudioCache.cache))
            .setCacheKeyFactory(AudioCache.cacheKeyFactory)
            .setUpstreamDataSourceFactory(upstream)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
        player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(cacheFactory))
            .build()
        player.addListener(listener)
        session = MediaSession.Builder(this, player).setCallback(callback).build()
        instance = this
        // A party update is acted on after a short delay; a newer update replaces a pending one.
        scope.launch {
            ListenTogether.state.collectLatest {
                if (it.sessionId != null) ReconcileLoop(PARTY_RECONCILE_DELAY_MS, partySync, 0).run()
            }
        }
        // The party state comes from the cloud; it is fetched again every few seconds.
        scope.launch {
            while (isActive) {
                ListenTogether.refresh()
                delay(PARTY_POLL_MS)
            }
        }
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    override fun onDestroy() {
        finishPlay()
        instance = null
        scope.cancel()
        session?.release()
        session = null
        launchCleanup(player, 6)
        super.onDestroy()
    }

    /** Hands lyrics for the current song to the lyrics UI (null: none found). */
    fun applyLyrics(lines: List<LrcLine>?) {
        _lyrics.value = lines
    }

    /**
     * Completes the cache entry of [uri] (a track already partly cached), so a replay of it reads
     * from disk only. Blocking: call it off the main thread.
     */
    fun adoptCachedTrack(uri: Uri) {
        val spec = DataSpec.Builder().setUri(uri).setKey(AudioCache.keyOf(uri)).build()
        CacheWriter(cacheFactory.createDataSource(), spec, null, null).cache()
    }

    /** Reads [song]'s whole stream into the cache under its videoId (a local file needs none). Blocking. */
    fun cacheSong(song: Song) {
        if (song.localUri != null) return
        val spec = DataSpec.Builder().setUri(YtMusicRepository.streamUrl(song.videoId)).setKey(song.videoId).build()
        CacheWriter(cacheFactory.createDataSource(), spec, null, null).cache()
    }

    /**
     * Switches the playing song to [candidate], another version of it: both are read into the
     * cache, Context.alignOffset measures how far the candidate is shifted against the playing one
     * (0 when it cannot tell), and the candidate takes the playing entry's place at the matching
     * position. While it runs, versionAlignmentInProgress is set and the smart transition window
     * marks the stretch of the track where the switch lands.
     */
    fun switchVersion(candidate: Song) {
        val reference = currentSong ?: return
        val index = player.currentMediaItemIndex
        val duration = player.duration
        if (duration > 0L) {
            val start = player.currentPosition.toFloat() / duration
            AppSettings.setSmartTransitionWindow(TransitionWindow(start, minOf(1f, start + ALIGN_WINDOW_MS.toFloat() / duration)))
        }
        AppSettings.setVersionAlignmentInProgress(true)
        scope.launch {
            try {
                val offset = withContext(Dispatchers.IO) {
                    runCatching { cacheSong(reference); cacheSong(candidate) }
                    alignOffset(candidate, reference)
                } ?: 0L
                // The queue may have moved on while the audio was measured.
                if (player.currentMediaItemIndex == index && player.currentMediaItem?.mediaId == reference.videoId) {
                    val position = (player.currentPosition + offset).coerceAtLeast(0L)
                    player.replaceMediaItem(index, resolve(songMediaItem(candidate)))
                    player.seekTo(index, position)
                }
            } finally {
                AppSettings.setVersionAlignmentInProgress(false)
                AppSettings.setSmartTransitionWindow(null)
            }
        }
    }

    /** Media items from controllers carry the videoId; the service gives them their audio URI. */
    private val callback = object : MediaSession.Callback {
        override fun onAddMediaItems(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: MutableList<MediaItem>,
        ): ListenableFuture<MutableList<MediaItem>> =
            Futures.immediateFuture(mediaItems.map(::resolve).toMutableList())
    }

    private fun resolve(item: MediaItem): MediaItem {
        val uri = item.requestMetadata.mediaUri ?: item.localConfiguration?.uri
            ?: Uri.parse(YtMusicRepository.streamUrl(item.mediaId))
        return item.buildUpon().setUri(uri).setCustomCacheKey(item.mediaId).build()
    }

    private val listener = object : Player.Listener {
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            // A song that played to its end (the player moved on or repeated it) is a full listen.
            finishPlay(reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO || reason == Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT)
            currentSong = mediaItem?.let(::songOf)
            tracking = mediaItem?.let { PlaybackTracker.start(it.mediaId) }
            _position.value = PlaybackPosition(player.currentPosition, player.isPlaying)
            val item = mediaItem ?: return
            val song = songOf(item)
            val gen = ++generation
            loadLyrics(song, gen)
            replayIfCached(song, item, gen)
            if (!player.hasNextMediaItem()) extendQueue(song)
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            when (playbackState) {
                Player.STATE_READY -> measureBitrate()
                Player.STATE_ENDED -> {
                    _position.value = PlaybackPosition(player.duration.coerceAtLeast(0L), false)
                    finishPlay(completed = true)
                }
            }
        }

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            // The sleep timer's "finish this track" pause has happened; later tracks play through.
            if (reason == Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM) {
                player.pauseAtEndOfMediaItems = false
            }
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            positionJob?.cancel()
            _position.value = PlaybackPosition(player.currentPosition, isPlaying)
            if (isPlaying) positionJob = scope.launch {
                while (isActive) {
                    delay(POSITION_INTERVAL_MS)
                    _position.value = PlaybackPosition(player.currentPosition, player.isPlaying)
                }
            }
        }
    }

    /**
     * Reports the play that just ended: watch time to playback tracking, and the listening event
     * when the song was [completed] or played long enough.
     */
    private fun finishPlay(completed: Boolean = false) {
        val song = currentSong ?: return
        val playedMs = _position.value.positionMs
        currentSong = null
        tracking?.let { reportScope.launch { ReconcileLoop(playedMs, it, 4).run() } }
        tracking = null
        if (completed || playedMs >= MIN_REPORTED_PLAY_MS) {
            reportScope.launch {
                runCatching { ReconcileLoop(playedMs, song, 5).run() }
            }
        }
    }

    /**
     * Loads [song]'s lyrics (embedded tags, else the lyrics services) and hands them to [applyLyrics];
     * when no service has them, the song is identified (BiniLyrics) and the match's lyrics are used.
     */
    private fun loadLyrics(song: Song, gen: Long) {
        lyricsJob?.cancel()
        applyLyrics(null)
        lyricsJob = scope.launch {
            runCatching { loadLyricsForSong(this@PlaybackService, song, gen) }
            if (lyrics.value != null || gen != generation) return@launch
            val language = SongVibeAnalyzer.analyze(song, null).detectedLanguage
            val hit = identifyLyrics(gen, song.artist, language, song.videoId) ?: return@launch
            runCatching { loadLyricsForSong(this@PlaybackService, Song(hit.videoId, hit.title, hit.artist), gen) }
        }
    }

    /**
     * A song that already has audio in the cache (LaunchCleanupCoroutine case 2) gets its cache entry
     * completed and is replayed from disk (replayCachedTrack), once per song.
     */
    private fun replayIfCached(song: Song, item: MediaItem, gen: Long) {
        val uri = item.localConfiguration?.uri ?: return
        scope.launch(Dispatchers.IO) {
            if (launchCleanup(song, 2) == true && adopted.add(song.videoId)) {
                runCatching { replayCachedTrack(uri, this@PlaybackService, song.videoId, item, gen) }
            }
        }
    }

    /**
     * The last queued song has started: songs of its vibe (language, genre, mood) from a fresh
     * search (YtFreshSearch, strict language match, else an allowed language) are queued after it.
     */
    private fun extendQueue(song: Song) {
        if (player.repeatMode != Player.REPEAT_MODE_OFF) return
        scope.launch {
            val vibe = SongVibeAnalyzer.analyze(song, null)
            val query = "${vibe.detectedLanguage} ${vibe.genre.label} ${vibe.vibeLabel}"
            val fresh = YtFreshSearch(query, vibe, 0).run().ifEmpty { YtFreshSearch(query, vibe, 2).run() }
            val queued = (0 until player.mediaItemCount).map { player.getMediaItemAt(it).mediaId }.toSet()
            val next = fresh.filter { it.videoId !in queued }.take(FRESH_BATCH)
            if (next.isNotEmpty() && !player.hasNextMediaItem()) player.addMediaItems(next.map { resolve(songMediaItem(it)) })
        }
    }

    /** Measures the current track's average bitrate once per key, when its duration is known. */
    private fun measureBitrate() {
        val item = player.currentMediaItem ?: return
        val uri = item.localConfiguration?.uri ?: return
        val key = item.mediaId
        val durationMs = player.duration
        if (durationMs <= 0L || measuredBitrateCache.containsKey(key) || !measuringBitrate.add(key)) return
        scope.launch(Dispatchers.IO) { BackgroundTasks.measureBitrate(uri, key, durationMs, this@PlaybackService) }
    }

    private fun songOf(item: MediaItem): Song {
        val meta = item.mediaMetadata
        val local = item.localConfiguration?.uri?.takeIf { it.scheme == "file" || it.scheme == "content" }
        return Song(
            videoId = item.mediaId,
            title = meta.title?.toString().orEmpty(),
            artist = meta.artist?.toString().orEmpty(),
            thumbnailUrl = meta.artworkUri?.toString(),
            albumName = meta.albumTitle?.toString(),
            localUri = local,
        )
    }

    companion object {
        private const val PARTY_RECONCILE_DELAY_MS = 1_500L
        private const val PARTY_POLL_MS = 5_000L
        /** Length of the stretch the smart transition window marks during a version switch. */
        private const val ALIGN_WINDOW_MS = 10_000L
        /** How many fresh songs are queued when the queue runs out. */
        private const val FRESH_BATCH = 10
        private const val POSITION_INTERVAL_MS = 500L
        /** Plays shorter than this are not reported as listens, unless the song played to its end. */
        private const val MIN_REPORTED_PLAY_MS = 30_000L

        /** The running service, or null while none runs. */
        var instance: PlaybackService? = null
            private set

        private val _lyrics = MutableStateFlow<List<LrcLine>?>(null)
        /** Lyrics lines of the current song, as last applied; read by the lyrics UI. */
        val lyrics: StateFlow<List<LrcLine>?> = _lyrics.asStateFlow()

        private val _position = MutableStateFlow(PlaybackPosition())
        /** The player's position, refreshed twice a second while playing. */
        val position: StateFlow<PlaybackPosition> = _position.asStateFlow()
    }
}

/**
 * Runs case [classId] of LaunchCleanupCoroutine on [target] at once and returns its result. No
 * case suspends, so the completion is never resumed; it only rethrows a failure.
 */
internal fun launchCleanup(target: Any, classId: Int): Any? =
    LaunchCleanupCoroutine(target, null, classId).invoke(null, Continuation<Any?>(EmptyCoroutineContext) { it.getOrThrow() })
