package com.music.tunesly.playback.smart

import android.content.Context
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.cache.CacheDataSource
import com.music.tunesly.data.model.Song
import com.music.tunesly.playback.AudioCache
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.sqrt

/**
 * Tools for measuring the offset between two versions of a song from their audio on disk
 * (see Context.alignOffset): opening the bytes, energy envelopes with 10 ms hops, and a normalised
 * cross-correlation of two envelopes.
 */
@OptIn(UnstableApi::class)
object VersionAudioAligner {
    /** Measured offsets in ms, keyed by (candidate videoId, reference videoId). */
    val offsetCache: MutableMap<Pair<String, String>, Long> = ConcurrentHashMap()

    /** Lags are searched up to this many hops (20 s) either way. */
    private const val MAX_LAG_FRAMES = 2000
    private const val HOP_MS = 10

    /** The peak correlation and its lag (hops; positive: the candidate runs later), searched in [floor]..[ceiling]. */
    class CrossCorrelation(val lagFrames: Int, val confidence: Double, val floor: Int, val ceiling: Int)

    /**
     * Opens the song's audio without the network: its local file, else what the audio cache holds
     * for its videoId. Null when there is nothing on disk or it cannot be opened.
     */
    fun openDataSource(ctx: Context, song: Song): DataSource? {
        val local = song.localUri
        val (source, spec) = when {
            local != null -> DefaultDataSource(ctx, false) to DataSpec(local)
            else -> {
                val cache = AudioCache.cache ?: return null
                val key = AudioCache.keysOf(song.videoId).firstOrNull() ?: return null
                // No upstream: reads stop where the cached bytes stop.
                CacheDataSource(cache, null) to DataSpec.Builder()
                    .setUri("cache://$key").setKey(key).build()
            }
        }
        return try {
            source.open(spec)
            source
        } catch (e: Exception) {
            safeClose(source)
            null
        }
    }

    fun safeClose(ds: DataSource?) {
        try {
            ds?.close()
        } catch (_: Exception) {
        }
    }

    /** RMS energy of each 10 ms hop of [samples]. */
    fun computeEnergyEnvelope(samples: FloatArray, sampleRate: Int): FloatArray {
        val hop = (sampleRate * HOP_MS / 1000).coerceAtLeast(1)
        val frames = samples.size / hop
        val envelope = FloatArray(frames)
        for (f in 0 until frames) {
            var sum = 0.0
            val start = f * hop
            for (i in start until start + hop) sum += samples[i] * samples[i]
            envelope[f] = sqrt(sum / hop).toFloat()
        }
        return envelope
    }

    /**
     * Normalised cross-correlation of [a] (candidate) against [b] (reference): for each lag the
     * Pearson correlation of a[i + lag] with b[i] over their overlap, which must cover at least half
     * of the shorter envelope. The best lag wins; its correlation is the confidence.
     */
    fun crossCorrelate(a: FloatArray, b: FloatArray): CrossCorrelation {
        val minOverlap = (minOf(a.size, b.size) / 2).coerceAtLeast(1)
        val ceiling = minOf(MAX_LAG_FRAMES, a.size - minOverlap).coerceAtLeast(0)
        val floor = -minOf(MAX_LAG_FRAMES, b.size - minOverlap).coerceAtLeast(0)
        var bestLag = 0
        var best = Double.NEGATIVE_INFINITY
        for (lag in floor..ceiling) {
            val start = maxOf(0, -lag)
            val end = minOf(b.size, a.size - lag)
            val n = end - start
            if (n < minOverlap) continue
            var sa = 0.0; var sb = 0.0; var saa = 0.0; var sbb = 0.0; var sab = 0.0
            for (i in start until end) {
                val x = a[i + lag].toDouble()
                val y = b[i].toDouble()
                sa += x; sb += y; saa += x * x; sbb += y * y; sab += x * y
            }
            val cov = sab - sa * sb / n
            val va = saa - sa * sa / n
            val vb = sbb - sb * sb / n
            if (va <= 0.0 || vb <= 0.0) continue
            val r = cov / sqrt(va * vb)
            if (r > best) {
                best = r
                bestLag = lag
            }
        }
        return CrossCorrelation(bestLag, if (best.isInfinite()) Double.NaN else best, floor, ceiling)
    }
}
