package com.music.tunesly.data.lyrics

import android.content.Context
import android.net.Uri
import java.io.DataInputStream
import java.nio.ByteBuffer

/**
 * Lyrics embedded in a local audio file: the ID3v2 USLT frame (LRC-style or plain text). MediaMetadataRetriever has
 * no key for lyrics, so the tag is read directly.
 */
object EmbeddedLyrics {
    /** The file's lyric lines, or null when it has no (readable) lyrics tag. */
    fun read(ctx: Context, uri: Uri): List<LrcLine>? = runCatching {
        ctx.contentResolver.openInputStream(uri)?.use { usltText(DataInputStream(it)) }
    }.getOrNull()?.let { LrcLine.parse(it) }?.takeIf { it.isNotEmpty() }

    private fun usltText(input: DataInputStream): String? {
        val header = ByteArray(10).also { input.readFully(it) }
        val major = header[3].toInt()
        // ID3v2.2 uses three-letter frame ids and has no USLT frame.
        if (String(header, 0, 3, Charsets.ISO_8859_1) != "ID3" || major < 3) return null
        var left = syncSafe(header, 6)
        while (left > 10) {
            val frame = ByteArray(10).also { input.readFully(it) }
            left -= 10
            if (frame[0].toInt() == 0) return null // padding: no more frames
            val size = if (major >= 4) syncSafe(frame, 4) else ByteBuffer.wrap(frame, 4, 4).int
            if (size <= 0 || size > left) return null
            val body = ByteArray(size).also { input.readFully(it) }
            left -= size
            if (String(frame, 0, 4, Charsets.ISO_8859_1) == "USLT" && size > 4) return usltBody(body)
        }
        return null
    }

    /** 28-bit "sync-safe" integer: 7 bits from each of four bytes. */
    private fun syncSafe(b: ByteArray, at: Int) = (0 until 4).fold(0) { acc, i -> (acc shl 7) or (b[at + i].toInt() and 0x7f) }

    /** USLT body: encoding byte, 3-byte language, a terminated descriptor, then the lyrics text. */
    private fun usltBody(body: ByteArray): String {
        val encoding = body[0].toInt()
        val charset = when (encoding) {
            1 -> Charsets.UTF_16
            2 -> Charsets.UTF_16BE
            3 -> Charsets.UTF_8
            else -> Charsets.ISO_8859_1
        }
        val wide = encoding == 1 || encoding == 2
        var i = 4
        while (i < body.size && !(body[i].toInt() == 0 && (!wide || body.getOrNull(i + 1)?.toInt() == 0))) i += if (wide) 2 else 1
        i += if (wide) 2 else 1
        return if (i >= body.size) "" else String(body, i, body.size - i, charset).trimEnd('\u0000')
    }
}
