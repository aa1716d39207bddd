/*
 * Turns the opening of an already opened media3 DataSource into mono float PCM, plus its RMS
 * loudness. decode reads up to MAX_BYTES into memory on the IO dispatcher, then picks a path by
 * the header. WAV is handled by a chunk walker; any other data goes to a sniffed media3 extractor,
 * whose audio access units AudioTrackCollector gathers for a MediaCodec decoder. Both paths
 * average the channels to mono and stop near MAX_SECONDS of audio. The DataSource is read here but
 * never closed, so the caller keeps ownership of it.
 */
package com.music.tunesly.playback.smart

import android.media.MediaCodec
import android.media.MediaFormat
import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.DataReader
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.extractor.DefaultExtractorInput
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.PositionHolder
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.TrackOutput
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sqrt

/** Mono PCM samples in -1..1 at [sampleRate]. */
class Pcm(val samples: FloatArray, val sampleRate: Int)

/**
 * Decodes the start of an opened audio [DataSource] to mono PCM, with its loudness (RMS, 0..1).
 * WAV is parsed directly; other containers go through the media3 extractors and the platform
 * decoder (MediaCodec), which runs on a device only.
 */
@OptIn(UnstableApi::class)
object AudioDecoder {
    /** Only this much audio is decoded; alignment needs the opening, not the whole track. */
    private const val MAX_SECONDS = 120
    /**
     * The byte cap is separate from MAX_SECONDS; e.g. 48 MiB of 16-bit stereo 48 kHz WAV holds
     * about 262 s, so there MAX_SECONDS is the limit that binds.
     */
    private const val MAX_BYTES = 48 * 1024 * 1024

    /**
     * Runs on Dispatchers.IO because both the reads and the MediaCodec calls block.
     */
    suspend fun decode(ds: DataSource): Pair<Pcm, Double>? = withContext(Dispatchers.IO) {
        val bytes = readAvailable(ds)
        if (bytes.isEmpty()) return@withContext null
        val pcm = if (isWav(bytes)) decodeWav(bytes) else decodeWithExtractor(bytes)
        if (pcm == null || pcm.samples.isEmpty()) return@withContext null
        // The RMS covers only the decoded mono samples, so for longer tracks it reflects the
        // opening, not the whole song.
        pcm to rms(pcm.samples)
    }

    /** Reads until the end, [MAX_BYTES], or the end of what the cache holds (a read error). */
    private fun readAvailable(ds: DataSource): ByteArray {
        // Starts at 256 KiB and doubles, so a small file never allocates the full cap.
        var buffer = ByteArray(256 * 1024)
        var size = 0
        try {
            while (size < MAX_BYTES) {
                // Growth runs 256 KiB, 512 KiB and so on up to 32 MiB, then is clamped to 48 MiB
                // instead of 64 MiB.
                if (size == buffer.size) buffer = buffer.copyOf(minOf(buffer.size * 2, MAX_BYTES))
                val n = ds.read(buffer, size, buffer.size - size)
                // RESULT_END_OF_INPUT is negative, so it must break before being added to size.
                if (n == C.RESULT_END_OF_INPUT) break
                size += n
            }
        } catch (_: IOException) {
            // A partly cached track ends where the cached bytes end.
        }
        // After an IOException, the bytes read so far are still returned, trimmed to size.
        return buffer.copyOf(size)
    }

    /**
     * Only the "RIFF" tag at bytes 0-3 and "WAVE" at 8-11 are checked; the RIFF size in bytes 4-7
     * is ignored.
     */
    private fun isWav(b: ByteArray): Boolean =
        b.size >= 12 && String(b, 0, 4, Charsets.US_ASCII) == "RIFF" && String(b, 8, 4, Charsets.US_ASCII) == "WAVE"

    /** RIFF/WAVE: PCM 8/16/24/32-bit integer or 32-bit float, any channel count, mixed to mono. */
    private fun decodeWav(b: ByteArray): Pcm? {
        val buf = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
        // Chunks begin after the 12-byte RIFF header, and all RIFF fields are little-endian.
        var pos = 12
        var format = 0
        var channels = 0
        var sampleRate = 0
        var bits = 0
        while (pos + 8 <= b.size) {
            val id = String(b, pos, 4, Charsets.US_ASCII)
            // The 32-bit size is read as unsigned, so 0xFFFFFFFF stays positive.
            val chunkSize = buf.getInt(pos + 4).toLong() and 0xFFFFFFFFL
            val body = pos + 8
            // Reads the format tag at offset 0, channels at 2, rate at 4 and bits per sample at
            // 14; a truncated fmt chunk leaves zeros that make the data branch return null.
            if (id == "fmt " && body + 16 <= b.size) {
                format = buf.getShort(body).toInt() and 0xFFFF
                channels = buf.getShort(body + 2).toInt()
                sampleRate = buf.getInt(body + 4)
                bits = buf.getShort(body + 14).toInt()
                // WAVE_FORMAT_EXTENSIBLE keeps the real format in the sub-format GUID.
                if (format == 0xFFFE && body + 26 <= b.size) format = buf.getShort(body + 24).toInt() and 0xFFFF
            } else if (id == "data") {
                // A data chunk met before any usable fmt chunk gives null, so chunk order matters.
                if (channels <= 0 || sampleRate <= 0 || bits <= 0) return null
                // Streamed WAV may give 0 or 0xFFFFFFFF as the size: the data runs to the end.
                val end = if (chunkSize == 0L || body + chunkSize > b.size) b.size else (body + chunkSize).toInt()
                return wavSamples(buf, body, end, format, channels, sampleRate, bits)
            }
            // Chunks are padded to an even length; e.g. a 13-byte chunk at pos 36 puts the next
            // one at 36 + 8 + 13 + 1 = 58.
            pos = body + chunkSize.toInt() + (chunkSize and 1L).toInt()
        }
        return null
    }

    private fun wavSamples(
        buf: ByteBuffer, start: Int, end: Int, format: Int, channels: Int, sampleRate: Int, bits: Int,
    ): Pcm? {
        val bytesPerSample = bits / 8
        val frameBytes = bytesPerSample * channels
        // Only format 1 (integer PCM) and format 3 (IEEE float) decode; any other tag gives null.
        if (frameBytes <= 0 || (format != 1 && format != 3)) return null
        // E.g. 16-bit stereo at 44100 Hz uses 4-byte frames, so 40 MiB of data gives 10,485,760
        // frames, which is cut to 120 × 44100 = 5,292,000.
        val frames = minOf((end - start) / frameBytes, MAX_SECONDS * sampleRate)
        val out = FloatArray(frames)
        for (f in 0 until frames) {
            var sum = 0f
            for (c in 0 until channels) {
                val at = start + f * frameBytes + c * bytesPerSample
                sum += when {
                    format == 3 && bits == 32 -> buf.getFloat(at)
                    // 8-bit WAV is unsigned and centred on 128.
                    bits == 8 -> ((buf.get(at).toInt() and 0xFF) - 128) / 128f
                    bits == 16 -> buf.getShort(at) / 32768f
                    // The top byte keeps its sign, so bytes 00 00 80 give -8388608, which scales
                    // to -1.0.
                    bits == 24 -> ((buf.get(at).toInt() and 0xFF) or ((buf.get(at + 1).toInt() and 0xFF) shl 8) or
                        (buf.get(at + 2).toInt() shl 16)) / 8388608f
                    bits == 32 -> buf.getInt(at) / 2147483648f
                    else -> return null
                }
            }
            // Averaging rather than summing keeps the mono signal within the -1..1 range of a
            // single channel.
            out[f] = sum / channels
        }
        return Pcm(out, sampleRate)
    }

    /** Other containers: the first extractor that recognises the data gives the audio samples. */
    private fun decodeWithExtractor(bytes: ByteArray): Pcm? {
        val reader = ByteReader(bytes)
        // Sniffing advances the shared reader, so it is rewound before each candidate; runCatching
        // counts a throwing sniff as a rejection.
        val extractor = DefaultExtractorsFactory().createExtractors().firstOrNull { candidate ->
            reader.position = 0
            runCatching { candidate.sniff(DefaultExtractorInput(reader, 0, bytes.size.toLong())) }.getOrDefault(false)
        } ?: return null
        val output = AudioTrackCollector()
        reader.position = 0
        extractor.init(output)
        val input = DefaultExtractorInput(reader, 0, bytes.size.toLong())
        val holder = PositionHolder()
        try {
            while (true) {
                when (extractor.read(input, holder)) {
                    Extractor.RESULT_END_OF_INPUT -> break
                    // A seek request cannot be served from this linear in-memory read, so the
                    // whole decode gives null.
                    Extractor.RESULT_SEEK -> return null
                }
            }
        } catch (_: IOException) {
            // Truncated data: decode what was extracted.
        } finally {
            // Released whether reading ended, was truncated or asked for a seek.
            extractor.release()
        }
        // Null when no audio format was ever reported.
        val format = output.format ?: return null
        return decodeSamples(format, output.samples)
    }

    /** Runs the extracted access units through the platform decoder and mixes them to mono. */
    private fun decodeSamples(format: Format, samples: List<Pair<Long, ByteArray>>): Pcm? {
        val mime = format.sampleMimeType ?: return null
        if (format.sampleRate <= 0 || format.channelCount <= 0) return null
        val mediaFormat = MediaFormat.createAudioFormat(mime, format.sampleRate, format.channelCount)
        // Container codec data goes in as csd-0, csd-1 and so on, in order; some decoders, such as
        // AAC, need it before the first access unit.
        format.initializationData.forEachIndexed { i, data -> mediaFormat.setByteBuffer("csd-$i", ByteBuffer.wrap(data)) }
        // An unsupported MIME type throws here, before the try block, and the exception propagates
        // out of decode.
        val codec = MediaCodec.createDecoderByType(mime)
        var sampleRate = format.sampleRate
        var channels = format.channelCount
        val out = FloatList()
        try {
            codec.configure(mediaFormat, null, null, 0)
            codec.start()
            val info = MediaCodec.BufferInfo()
            var next = 0
            var inputDone = false
            var idle = 0
            // After the end of input a decoder that stops answering is given up on.
            while (out.size < MAX_SECONDS * sampleRate && idle < 200) {
                if (!inputDone) {
                    val index = codec.dequeueInputBuffer(10_000)
                    if (index >= 0) {
                        if (next < samples.size) {
                            val (timeUs, data) = samples[next++]
                            codec.getInputBuffer(index)!!.apply { clear(); put(data) }
                            codec.queueInputBuffer(index, 0, data.size, timeUs, 0)
                        } else {
                            // An empty buffer flagged END_OF_STREAM ends the input; after it, no
                            // more input buffers are requested.
                            codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        }
                    }
                }
                val outIndex = codec.dequeueOutputBuffer(info, 10_000)
                if (inputDone && outIndex == MediaCodec.INFO_TRY_AGAIN_LATER) idle++
                if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // Later buffers are split into frames using these values, and the returned Pcm
                    // carries the last rate seen.
                    sampleRate = codec.outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    channels = codec.outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                } else if (outIndex >= 0) {
                    val pcm = codec.getOutputBuffer(outIndex)!!.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                    // Output is taken as interleaved 16-bit samples; e.g. 4096 bytes of stereo
                    // gives 1024 frames.
                    val frames = info.size / 2 / channels
                    for (f in 0 until frames) {
                        var sum = 0f
                        // info.offset is in bytes, so it is halved to give an index into the short
                        // buffer.
                        for (c in 0 until channels) sum += pcm.get(info.offset / 2 + f * channels + c) / 32768f
                        out.add(sum / channels)
                    }
                    codec.releaseOutputBuffer(outIndex, false)
                    // The last buffer carries the flag after its own samples were added; because
                    // the cap is checked only between buffers, out can exceed it by part of one
                    // buffer.
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                }
            }
        } finally {
            // stop may throw if configure or start failed; runCatching keeps release reachable.
            runCatching { codec.stop() }
            codec.release()
        }
        return Pcm(out.toArray(), sampleRate)
    }

    private fun rms(samples: FloatArray): Double {
        var sum = 0.0
        for (s in samples) sum += s * s
        // decode rejects empty sample arrays, so the division never sees zero.
        return sqrt(sum / samples.size)
    }

    /** A DataReader over bytes already in memory. */
    private class ByteReader(private val bytes: ByteArray) : DataReader {
        /**
         * Public so decodeWithExtractor can rewind between sniffing and reading.
         */
        var position = 0
        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            if (position >= bytes.size) return C.RESULT_END_OF_INPUT
            val n = minOf(length, bytes.size - position)
            System.arraycopy(bytes, position, buffer, offset, n)
            position += n
            return n
        }
    }

    /** Collects the format and the access units of the first audio track an extractor outputs. */
    private class AudioTrackCollector : ExtractorOutput, TrackOutput {
        var format: Format? = null
        val samples = ArrayList<Pair<Long, ByteArray>>()
        /**
         * -1 means no audio track has been claimed yet; the first audio track id receives all
         * data, and any later track goes to ignored.
         */
        private var audioId = -1
        /**
         * Holds bytes written by the extractor but not yet claimed by sampleMetadata.
         */
        private var pending = ByteArray(64 * 1024)
        private var pendingSize = 0
        private val ignored = object : TrackOutput {
            private val scratch = ByteArray(4096)
            override fun format(format: Format) = Unit
            // Discards at most 4096 bytes per call and returns the count read, or
            // RESULT_END_OF_INPUT.
            override fun sampleData(input: DataReader, length: Int, allowEndOfInput: Boolean, sampleDataPart: Int): Int =
                input.read(scratch, 0, minOf(length, scratch.size))
            override fun sampleData(data: ParsableByteArray, length: Int, sampleDataPart: Int) = data.skipBytes(length)
            override fun sampleMetadata(timeUs: Long, flags: Int, size: Int, offset: Int, cryptoData: TrackOutput.CryptoData?) = Unit
        }

        override fun track(id: Int, type: Int): TrackOutput {
            if (type != C.TRACK_TYPE_AUDIO || (audioId != -1 && audioId != id)) return ignored
            audioId = id
            return this
        }

        override fun endTracks() = Unit
        override fun seekMap(seekMap: SeekMap) = Unit

        override fun format(format: Format) {
            if (MimeTypes.isAudio(format.sampleMimeType)) this.format = format
        }

        private fun ensure(extra: Int) {
            if (pendingSize + extra > pending.size) pending = pending.copyOf(maxOf(pending.size * 2, pendingSize + extra))
        }

        override fun sampleData(input: DataReader, length: Int, allowEndOfInput: Boolean, sampleDataPart: Int): Int {
            ensure(length)
            val n = input.read(pending, pendingSize, length)
            if (n == C.RESULT_END_OF_INPUT) {
                if (allowEndOfInput) return C.RESULT_END_OF_INPUT
                // EOFException is an IOException, which decodeWithExtractor catches, so the
                // samples collected so far still decode.
                throw java.io.EOFException()
            }
            pendingSize += n
            return n
        }

        override fun sampleData(data: ParsableByteArray, length: Int, sampleDataPart: Int) {
            ensure(length)
            data.readBytes(pending, pendingSize, length)
            pendingSize += length
        }

        /** The sample is the [size] bytes that end [offset] bytes before the end of the pending data. */
        override fun sampleMetadata(timeUs: Long, flags: Int, size: Int, offset: Int, cryptoData: TrackOutput.CryptoData?) {
            // E.g. with pendingSize 1000, offset 200 and size 300, the sample is bytes 500..800;
            // the 200 trailing bytes move to the front, pendingSize becomes 200, and bytes 0..500
            // are dropped.
            val end = pendingSize - offset
            val start = end - size
            // A sample whose bytes are no longer pending is skipped.
            if (start < 0) return
            samples += timeUs to pending.copyOfRange(start, end)
            // The trailing offset bytes belong to later samples, so they are kept.
            System.arraycopy(pending, end, pending, 0, offset)
            pendingSize = offset
        }
    }

    /** A growable float list without boxing. */
    private class FloatList {
        /**
         * Starts with 65,536 floats and doubles when full.
         */
        private var data = FloatArray(1 shl 16)
        var size = 0
            private set

        fun add(v: Float) {
            if (size == data.size) data = data.copyOf(size * 2)
            data[size++] = v
        }

        fun toArray(): FloatArray = data.copyOf(size)
    }
}
