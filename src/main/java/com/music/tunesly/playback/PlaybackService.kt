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
import com.music.tunesly.data.BackgroundTasks
import com.music.tunesly.data.YtMusicRepository
import com.music.tunesly.data.innertube.PlaybackTracker
import com.music.tunesly.data.listentogether.ListenTogether
import com.music.tunesly.data.lyrics.LrcLine
import com.music.tunesly.data.model.Song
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
import java.util.concurrent.ConcurrentHashMap

/**
 * The media3 playback service: one ExoPlayer behind a MediaSession. Songs are queued as media items
 * whose mediaId is the videoId; their audio comes from the stream URL (or the song's local file)
 * through a CacheDataSource on [AudioCache], keyed by videoId. On each track change the finished
 * play is reported (playback tracking and the listening report).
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
    /** Measured average bitrate (bit/s) per cache key. */
    val measuredBitrateCache = ConcurrentHashMap<String, Int>()

    private var currentSong: Song? = null
    private var tracking: PlaybackTracker.Session? = null
    private var positionJob: Job? = null

    override fun onCreate() {
        super.onCreate()
        AudioCache.init(this)
        val upstream = DefaultDataSource.Factory(
            this, DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true)
        )
        cacheFactory = CacheDataSource.Factory()
            .setCache(AudioCache.cache)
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
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    override fun onDestroy() {
        finishPlay()
        instance = null
        scope.cancel()
        session?.release()
        session = null
        player.release()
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
            finishPlay()
            currentSong = mediaItem?.let(::songOf)
            tracking = mediaItem?.let { PlaybackTracker.start(it.mediaId) }
            _position.value = PlaybackPosition(player.currentPosition, player.isPlaying)
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            when (playbackState) {
                Player.STATE_READY -> measureBitrate()
                Player.STATE_ENDED -> {
                    _position.value = PlaybackPosition(player.duration.coerceAtLeast(0L), false)
                    finishPlay()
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

    /** Reports the play that just ended: watch time to playback tracking, and the listening event. */
    private fun finishPlay() {
        val song = currentSong ?: return
        val playedMs = _position.value.positionMs
        currentSong = null
        tracking?.let { reportScope.launch { ReconcileLoop(playedMs, it, 4).run() } }
        tracking = null
        if (playedMs >= MIN_REPORTED_PLAY_MS) {
            reportScope.launch {
                runCatching { ReconcileLoop(playedMs, song, 5).run() }
            }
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
        private const val POSITION_INTERVAL_MS = 500L
        /** Plays shorter than this are not reported as listens. */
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
