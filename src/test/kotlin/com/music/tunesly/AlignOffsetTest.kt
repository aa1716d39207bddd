package com.music.tunesly

import android.net.Uri
import com.music.tunesly.data.model.Song
import com.music.tunesly.playback.smart.alignOffset
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sin
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The offset between two versions of a song, measured on their audio, and its rejections. */
@RunWith(RobolectricTestRunner::class)
class AlignOffsetTest {
    private val context = RuntimeEnvironment.getApplication()

    /** A 6 s mono 8 kHz WAV: a tone whose loudness follows [gain] over time (seconds). */
    private fun wav(name: String, gain: (Double) -> Double): Song {
        val rate = 8000
        val samples = ShortArray(rate * 6) { i -> val t = i / rate.toDouble(); (gain(t) * 12000 * sin(2 * Math.PI * 440 * t)).toInt().toShort() }
        val data = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN).apply { samples.forEach { putShort(it) } }.array()
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt(36 + data.size); put("WAVEfmt ".toByteArray()); putInt(16)
            putShort(1); putShort(1); putInt(rate); putInt(rate * 2); putShort(2); putShort(16)
            put("data".toByteArray()); putInt(data.size)
        }.array()
        val file = File(context.cacheDir, "$name.wav").apply { writeBytes(header + data) }
        return Song(name, "Song", "Artist", localUri = Uri.fromFile(file))
    }

    // Loudness bursts at irregular times, so only one shift lines them up
    private fun bursts(shift: Double) = { t: Double ->
        if (listOf(0.7, 1.3, 2.6, 3.1, 4.4).any { (t - shift) in it..it + 0.15 }) 1.0 else 0.2
    }

    @Test
    fun theLaterVersionIsMeasuredAndAFlatOrUnmatchedSignalIsRejected() = runBlocking {
        val reference = wav("ref", bursts(0.0))
        val later = wav("later", bursts(0.3))
        assertEquals(300.0, context.alignOffset(later, reference)!!.toDouble(), 20.0)
        // a quieter version is shifted as much: its level adds no time
        assertEquals(300.0, context.alignOffset(wav("quieter", { bursts(0.3)(it) * 0.5 }), reference)!!.toDouble(), 20.0)
        // a steady tone has no envelope to match: the confidence is too low to trust
        assertNull(context.alignOffset(wav("flat", { 1.0 }), reference))
    }
}
