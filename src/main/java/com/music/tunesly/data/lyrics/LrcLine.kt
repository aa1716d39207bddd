package com.music.tunesly.data.lyrics

/** The lyrics services the settings list; [syllableSync] marks those that serve word-timed lines. */
enum class LyricsSource(val label: String, val syllableSync: Boolean) {
    LRCLIB("LRCLIB", false),
    KUGOU("KuGou", false),
    PAXSENIX("PaxSenix", true),
    BETTER_LYRICS("BetterLyrics", true),
}

/** One timed lyric line. */
data class LrcLine(val timeMs: Long, val text: String) {
    companion object {
        private val TAG = Regex("""\[(\d+):(\d+)(?:[.:](\d{1,3}))?]""")

        /**
         * Parses LRC text: a line may carry several `[mm:ss.xx]` tags and gets one entry per tag.
         * Text without any time tag (plain lyrics) gives one line per text line, all at 0 ms.
         */
        fun parse(lrc: String): List<LrcLine> {
            val timed = lrc.lines().flatMap { line ->
                val tags = TAG.findAll(line).toList()
                val text = line.substring(tags.lastOrNull()?.range?.last?.plus(1) ?: 0).trim()
                tags.map { m ->
                    val frac = m.groupValues[3]
                    val ms = if (frac.isEmpty()) 0L else frac.padEnd(3, '0').toLong()
                    LrcLine(m.groupValues[1].toLong() * 60_000 + m.groupValues[2].toLong() * 1000 + ms, text)
                }
            }
            if (timed.isNotEmpty()) return timed.sortedBy { it.timeMs }
            return lrc.lines().map { it.trim() }.filter { it.isNotEmpty() }.map { LrcLine(0L, it) }
        }
    }
}
