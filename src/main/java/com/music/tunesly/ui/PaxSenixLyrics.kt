package com.music.tunesly.ui

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.music.tunesly.data.lyrics.LrcLine
import com.music.tunesly.data.lyrics.LyricsSource
import com.music.tunesly.playback.PlaybackService

/**
 * Lyrics as the lyrics pane reads them: timed lines with an end time and, for word-timed (enhanced
 * LRC, e.g. PaxSenix) lines, their words. Built from [source] LRC text when given, otherwise from
 * the lines the playback service last applied. [sourceId] is the LyricsSource ordinal the lines
 * came from (-1: unknown), [contextId] the lyrics load they belong to, and [density] turns the
 * pane's line pitch into pixels.
 */
class PaxSenixLyrics(source: String?, sourceId: Int, val contextId: Long, density: Density) {
    /** One word of a word-timed line, starting at [startMs]. */
    data class Word(val startMs: Long, val text: String)

    /** A line shown from [startMs] until [endMs] (the next line's start). */
    data class Line(val startMs: Long, val endMs: Long, val text: String, val words: List<Word>)

    val source: LyricsSource? = LyricsSource.entries.getOrNull(sourceId)
    val lines: List<Line>
    /** True when the lines carry real times (not plain text all at 0 ms). */
    val synced: Boolean
    /** Word-timed lines present: the pane can highlight word by word. */
    val syllableSynced: Boolean
    /** Distance between two line tops in the pane, in px. */
    val linePitchPx: Float = with(density) { LINE_PITCH.toPx() }

    init {
        val raw = source?.let(LrcLine::parse) ?: PlaybackService.lyrics.value.orEmpty()
        val sorted = raw.sortedBy { it.timeMs }
        lines = sorted.mapIndexed { i, line ->
            val end = sorted.getOrNull(i + 1)?.timeMs ?: Long.MAX_VALUE
            val words = wordsOf(line)
            Line(line.timeMs, end, if (words.isEmpty()) line.text else words.joinToString("") { it.text }.trim(), words)
        }
        synced = sorted.any { it.timeMs > 0L }
        syllableSynced = lines.any { it.words.isNotEmpty() }
    }

    /** Index of the line playing at [positionMs], or -1 before the first line. */
    fun indexAt(positionMs: Long): Int {
        if (!synced) return -1
        return lines.indexOfLast { it.startMs <= positionMs }
    }

    /** Scroll offset (px) that brings line [index] to the top of the pane. */
    fun offsetOf(index: Int): Float = index.coerceAtLeast(0) * linePitchPx

    private companion object {
        val LINE_PITCH = 44.dp
        /** Enhanced-LRC word tags: `<mm:ss.xx>word`. */
        val WORD = Regex("""<(\d+):(\d+)(?:[.:](\d{1,3}))?>([^<]*)""")

        fun wordsOf(line: LrcLine): List<Word> = WORD.findAll(line.text).map { match ->
            val frac = match.groupValues[3]
            val ms = if (frac.isEmpty()) 0L else frac.padEnd(3, '0').toLong()
            Word(match.groupValues[1].toLong() * 60_000 + match.groupValues[2].toLong() * 1000 + ms, match.groupValues[4])
        }.filter { it.text.isNotBlank() }.toList()
    }
}
