/*
 * Measures how many milliseconds one version of a song is shifted against another, using audio
 * already on disk. Both tracks are decoded in parallel and reduced to energy envelopes, which are
 * then cross-correlated. The peak lag is converted to milliseconds; no loudness
 * difference is added to it. Results go into VersionAudioAligner.offsetCache for both orderings of
 * the pair. Null is returned when data is missing, decoding yields nothing, confidence is low or
 * the peak sits on the lag range's edge.
 */
package com.music.tunesly.playback.smart

import android.content.Context
import android.util.Log
import com.music.tunesly.data.TrackLog
import com.music.tunesly.data.model.Song
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

suspend fun Context.alignOffset(candidate: Song, reference: Song): Long? {
    // Identical ids need no measurement and are never cached.
    if (candidate.videoId == reference.videoId) return 0L

    // Cache hit?
    val directKey = candidate.videoId to reference.videoId
    // The cache key is the ordered pair, so a hit skips opening and decoding entirely.
    VersionAudioAligner.offsetCache[directKey]?.let { return it }

    val candidateDs = VersionAudioAligner.openDataSource(this@alignOffset, candidate)
    val referenceDs = VersionAudioAligner.openDataSource(this@alignOffset, reference)
    // If only one source opened, it is still closed here, because the finally block below is not
    // reached on this path.
    if (candidateDs == null || referenceDs == null) {
        VersionAudioAligner.safeClose(candidateDs)
        VersionAudioAligner.safeClose(referenceDs)
        TrackLog.w(
            "VersionAudioAligner",
            "Alignment for '${candidate.title}': no bytes on disk to measure against",
            candidate.videoId,
        )
        return null
    }
    return try {
        val t0 = System.currentTimeMillis()
        // coroutineScope waits for both decodes; if one throws, the other is cancelled and the
        // exception lands in the catch below.
        val (candPcm, refPcm) = coroutineScope {
            val candDecoding = async { AudioDecoder.decode(candidateDs) }
            val refDecoding = async { AudioDecoder.decode(referenceDs) }
            candDecoding.await() to refDecoding.await()
        }
        val t1 = System.currentTimeMillis()
        // Early returns inside try still run finally, so both sources are closed.
        if (candPcm == null || refPcm == null) return null
        val (candAudio, candLoudness) = candPcm
        val candLoud = candLoudness.toDouble()
        val (refAudio, refLoudness) = refPcm
        val refLoud = refLoudness.toDouble()
        val candArr = candAudio.samples
        val refArr = refAudio.samples
        if (candArr.size == 0) return null
        if (refArr.size == 0) return null

        val candEnvelope = VersionAudioAligner.computeEnergyEnvelope(candArr, candAudio.sampleRate)
        val refEnvelope = VersionAudioAligner.computeEnergyEnvelope(refArr, refAudio.sampleRate)
        val t2 = System.currentTimeMillis()

        val xcorr = VersionAudioAligner.crossCorrelate(candEnvelope, refEnvelope)
        val t3 = System.currentTimeMillis()
        TrackLog.d(
            "VersionAudioAligner",
            "Alignment timings for '${candidate.title}': decode=${t1 - t0}ms, " +
                "envelope=${t2 - t1}ms, correlate=${t3 - t2}ms",
            candidate.videoId,
        )

        val maxLag = xcorr.ceiling
        val minLag = xcorr.floor
        val lagFrames = xcorr.lagFrames
        val confidence = xcorr.confidence
        TrackLog.d(
            "VersionAudioAligner",
            "Alignment for '${candidate.title}' -> '${reference.title}': " +
                "lagFrames=$lagFrames, conf=$confidence, range=$minLag..$maxLag",
            candidate.videoId,
        )

        val minConfidence = 0.4
        // Written as a negation so a NaN confidence is also rejected.
        if (!(confidence >= minConfidence)) {
            TrackLog.w(
                "VersionAudioAligner",
                "Alignment for '${candidate.title}' -> '${reference.title}': " +
                    "confidence $confidence below $minConfidence — no shift measured",
                candidate.videoId,
            )
            return null
        }
        // A peak on the edge of the searched range may mean the true peak lies outside it.
        if (lagFrames == minLag || lagFrames == maxLag) {
            TrackLog.w(
                "VersionAudioAligner",
                "Alignment for '${candidate.title}' -> '${reference.title}': " +
                    "peak pinned to the searchable edge ($lagFrames of $minLag..$maxLag) " +
                    "— window too short to trust",
                candidate.videoId,
            )
            return null
        }

        // Convert to milliseconds.
        val hopDurationMs = 10.0
        // Each envelope frame is a 10 ms hop, so lagFrames 25 gives 250 ms; toLong truncates
        // toward zero.
        // Loudness is no time: two versions that differ only in level have the same shift.
        val timeOffset = (lagFrames * hopDurationMs).toLong()

        // Cache in both directions.
        VersionAudioAligner.offsetCache[candidate.videoId to reference.videoId] = timeOffset
        // The reverse pair stores the negated offset so a lookup from either side gets a
        // consistent sign.
        VersionAudioAligner.offsetCache[reference.videoId to candidate.videoId] = -timeOffset

        timeOffset
    } catch (e: Exception) {
        Log.w(
            "VersionAudioAligner",
            "Failed to compute audio alignment for ${candidate.videoId} -> ${reference.videoId}",
            e
        )
        // Failures and rejected results are never cached, so a later call measures again.
        null
    } finally {
        VersionAudioAligner.safeClose(candidateDs)
        VersionAudioAligner.safeClose(referenceDs)
    }
}
