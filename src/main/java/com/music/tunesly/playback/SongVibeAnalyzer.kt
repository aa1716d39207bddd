/*
 * Turns a song's title, artist and album text into a language, genre and mood profile, and answers
 * language-filter questions about the same text. All three public calls go through detect, which
 * first tallies letters by Unicode script and falls back to weighted artist and word scoring only
 * when no mapped script appears. Its confident flag decides whether a caller's hint may replace
 * the language, and whether a filter may let the song through. Genre and mood come from wordsOf
 * tokens of the title and album only, checked against ordered tables where the first table with
 * any hit wins. The object holds only read-only tables, so calls share no changing state.
 */
package com.music.tunesly.playback

import com.music.tunesly.data.model.Song
import java.util.Locale

/**
 * Genres the analyzer can assign; FILM and POP are reached only through the fallback in analyze,
 * and every other genre only through the GENRES keywords.
 */
enum class SongGenre(val label: String) {
    FILM("Film"),
    LOFI("Lo-fi"),
    DANCE("Dance"),
    HIP_HOP("Hip-Hop"),
    ACOUSTIC("Acoustic"),
    DEVOTIONAL("Devotional"),
    SUFI("Sufi"),
    CLASSICAL("Classical"),
    ROCK("Rock"),
    POP("Pop"),
}

/** What the analyzer reads from a song's text: its language, a genre and a mood label. */
data class SongVibeProfile(val detectedLanguage: String, val genre: SongGenre, val vibeLabel: String)

/**
 * Guesses a song's language, genre and mood from its title, artist and album text. Non-Latin
 * scripts name their language directly; Latin text is matched against artist names and common
 * words of romanised Hindi, Punjabi, Tamil and Telugu, and English words. Latin text with no hit
 * counts as English, but only as a guess.
 */
object SongVibeAnalyzer {
    /**
     * confident is false when the language is only a guess or is null; analyze then prefers a
     * caller's hint, and isLanguageAllowed lets the song pass.
     */
    private class Detection(val language: String?, val confident: Boolean)

    /**
     * Scripts not listed here, Latin included, add nothing to the tally; Hiragana and Katakana
     * both count toward Japanese, so a mixed Japanese title pools its letters.
     */
    private val SCRIPT_LANGUAGES = mapOf(
        Character.UnicodeScript.DEVANAGARI to "Hindi",
        Character.UnicodeScript.GURMUKHI to "Punjabi",
        Character.UnicodeScript.TAMIL to "Tamil",
        Character.UnicodeScript.TELUGU to "Telugu",
        Character.UnicodeScript.BENGALI to "Bengali",
        Character.UnicodeScript.GUJARATI to "Gujarati",
        Character.UnicodeScript.KANNADA to "Kannada",
        Character.UnicodeScript.MALAYALAM to "Malayalam",
        Character.UnicodeScript.ORIYA to "Odia",
        Character.UnicodeScript.ARABIC to "Urdu",
        Character.UnicodeScript.HANGUL to "Korean",
        Character.UnicodeScript.HIRAGANA to "Japanese",
        Character.UnicodeScript.KATAKANA to "Japanese",
        Character.UnicodeScript.HAN to "Chinese",
        Character.UnicodeScript.CYRILLIC to "Russian",
        Character.UnicodeScript.THAI to "Thai",
    )

    // Artist names (substring of the artist line) weigh 3, title/album words weigh 1.
    private val ARTISTS = mapOf(
        "Hindi" to listOf(
            "arijit singh", "pritam", "shreya ghoshal", "atif aslam", "neha kakkar", "jubin nautiyal",
            "sonu nigam", "kishore kumar", "lata mangeshkar", "armaan malik", "darshan raval",
            "mohit chauhan", "vishal-shekhar", "sachet tandon", "badshah", "kumar sanu", "udit narayan",
        ),
        "Punjabi" to listOf(
            "diljit dosanjh", "sidhu moose wala", "ap dhillon", "karan aujla", "guru randhawa",
            "b praak", "ammy virk", "jass manak", "harrdy sandhu", "gurdas maan", "shubh",
        ),
        "Tamil" to listOf(
            "anirudh", "sid sriram", "yuvan shankar raja", "harris jayaraj", "ilaiyaraaja",
            "g. v. prakash", "gv prakash", "dhanush", "santhosh narayanan",
        ),
        "Telugu" to listOf("devi sri prasad", "thaman s", "s. thaman", "mangli", "sid sriram telugu"),
    )
    /**
     * Matched against whole wordsOf tokens of the title and album, adding 1 for each matching
     * token; the English set lets Latin text score English confidently rather than by default.
     */
    private val WORDS = mapOf(
        "Hindi" to setOf(
            "hindi", "bollywood", "dil", "pyaar", "pyar", "ishq", "mohabbat", "tera", "tere", "teri",
            "mera", "meri", "mere", "hai", "hain", "nahi", "tum", "tujhe", "mujhe", "zindagi", "sajna",
            "jaana", "kabhi", "apna", "yeh", "kya", "hum", "aaj", "raat", "saath", "bina", "tanha",
        ),
        "Punjabi" to setOf(
            "punjabi", "jatt", "kudi", "munda", "gabru", "sohneya", "jind", "pind", "bhangra",
            "tainu", "mainu", "ni", "vekh", "yaar", "jattiye",
        ),
        "Tamil" to setOf(
            "tamil", "kollywood", "kadhal", "penne", "kanave", "nenje", "thalaivar", "machi",
            "kannamma", "kutti", "anbe", "uyire", "chellam",
        ),
        "Telugu" to setOf("telugu", "tollywood", "prema", "nuvvu", "naa", "manasu", "pilla", "bava"),
        "English" to setOf(
            "the", "you", "my", "your", "love", "baby", "night", "heart", "girl", "we", "feel",
            "don't", "i'm", "with", "and", "of", "all", "time", "like", "never", "forever",
        ),
    )

    /**
     * Order matters: analyze takes the first mood with any hit, so a title containing both "sad"
     * and "love" reads Melancholic.
     */
    private val VIBES = listOf(
        "Melancholic" to setOf("sad", "broken", "alone", "cry", "tears", "tanha", "dard", "judaai", "bewafa"),
        "Romantic" to setOf("love", "ishq", "pyaar", "pyar", "dil", "romantic", "kadhal", "prema", "mohabbat"),
        "Party" to setOf("party", "dance", "club", "bhangra", "nachle", "remix", "dj"),
        "Chill" to setOf("chill", "lofi", "lo-fi", "acoustic", "unplugged", "slowed", "reverb", "calm"),
        "Devotional" to setOf("bhajan", "aarti", "devotional", "mantra", "bhakti", "shabad"),
    )

    /**
     * Also ordered: "lofi remix" gives LOFI, not DANCE, because LOFI is checked first.
     */
    private val GENRES = listOf(
        SongGenre.LOFI to setOf("lofi", "lo-fi", "slowed", "reverb"),
        SongGenre.DEVOTIONAL to setOf("bhajan", "aarti", "devotional", "mantra", "bhakti", "shabad"),
        SongGenre.SUFI to setOf("qawwali", "sufi"),
        SongGenre.DANCE to setOf("remix", "edm", "dj", "club", "dance", "bhangra"),
        SongGenre.HIP_HOP to setOf("rap", "hip-hop", "hiphop", "drill"),
        SongGenre.ACOUSTIC to setOf("acoustic", "unplugged"),
        SongGenre.CLASSICAL to setOf("classical", "raag", "raga", "carnatic", "hindustani"),
        SongGenre.ROCK to setOf("rock", "metal"),
    )

    /** Profile of one song; [languageHint] is used when the text gives no confident language. */
    fun analyze(song: Song, languageHint: String? = null): SongVibeProfile {
        val detection = detect(song)
        // A confident detection beats the hint. Otherwise the hint wins; e.g. a Latin title with
        // no hits plus hint "Hindi" gives Hindi. A null hint keeps the unconfident guess, English
        // or null.
        val language = if (detection.confident) detection.language else languageHint ?: detection.language
        val words = wordsOf(song.title, song.albumName.orEmpty())
        // The raw lowercase string is kept because wordsOf splits off the "(", so "(from" only
        // survives here; e.g. "Kesariya (From X)" gives FILM when no genre keyword matches.
        val text = "${song.title} ${song.albumName.orEmpty()}".lowercase(Locale.ROOT)
        val genre = GENRES.firstOrNull { (_, keys) -> keys.any { it in words } }?.first
            ?: if ("(from" in text) SongGenre.FILM else SongGenre.POP
        val vibe = VIBES.firstOrNull { (_, keys) -> keys.any { it in words } }?.first ?: "Balanced"
        // "Unknown" appears only when the text had no letter in a mapped script or in Latin, and
        // no hint was given.
        return SongVibeProfile(language ?: "Unknown", genre, vibe)
    }

    /** True only when the song's text positively points to [lang]. */
    fun isLanguageStrictMatch(song: Song, lang: String): Boolean {
        val detection = detect(song)
        // An unconfident English guess never passes, so a Latin title with no table hits fails
        // even a strict "English" check.
        return detection.confident && detection.language.equals(lang, ignoreCase = true)
    }

    /** True when the song is in [lang], or when its text points to no other language. */
    fun isLanguageAllowed(song: Song, lang: String): Boolean {
        val detection = detect(song)
        // Songs with no confident language always pass, so this check can only reject a song that
        // was confidently detected as another language.
        return !detection.confident || detection.language.equals(lang, ignoreCase = true)
    }

    private fun detect(song: Song): Detection {
        // The artist text joins the script tally here, but in the Latin branch it counts only
        // through ARTISTS substrings, never through WORDS.
        val text = "${song.title} ${song.artist} ${song.albumName.orEmpty()}"
        // A non-Latin script decides on its own: the script with the most letters wins.
        val scripts = HashMap<String, Int>()
        var latinLetters = 0
        var i = 0
        while (i < text.length) {
            val cp = text.codePointAt(i)
            i += Character.charCount(cp)
            // Combining marks count alongside letters because Indic vowel signs are marks, not
            // letters; without this, a Devanagari word would tally only its consonants. Spaces,
            // digits and punctuation are skipped.
            if (!Character.isLetter(cp) && Character.getType(cp) != Character.NON_SPACING_MARK.toInt() &&
                Character.getType(cp) != Character.COMBINING_SPACING_MARK.toInt()) continue
            val script = Character.UnicodeScript.of(cp)
            // Latin letters are counted only to decide whether the scoring branch runs.
            if (script == Character.UnicodeScript.LATIN) latinLetters++
            SCRIPT_LANGUAGES[script]?.let { scripts[it] = (scripts[it] ?: 0) + 1 }
        }
        // Any mapped-script letter decides confidently, even a single one in an otherwise Latin
        // title; ties between scripts go to whichever HashMap entry maxByOrNull meets first.
        scripts.maxByOrNull { it.value }?.let { return Detection(it.key, true) }
        // Reached for empty text, or text whose letters are all in unmapped scripts such as Greek.
        if (latinLetters == 0) return Detection(null, false)

        val artist = song.artist.lowercase(Locale.ROOT)
        val words = wordsOf(song.title, song.albumName.orEmpty())
        val scores = HashMap<String, Int>()
        for ((language, names) in ARTISTS) {
            // Each language adds 3 at most once, however many of its names match; substring
            // matching means the artist "sid sriram telugu" scores 3 for both Tamil and Telugu.
            if (names.any { it in artist }) scores[language] = (scores[language] ?: 0) + 3
        }
        for ((language, keys) in WORDS) {
            val hits = words.count { it in keys }
            // Repeated tokens each count, so a title with "dil dil" adds 2 to Hindi.
            if (hits > 0) scores[language] = (scores[language] ?: 0) + hits
        }
        // On a tie an Indian language wins over English, since romanised titles mix in English.
        val best = scores.entries.maxWithOrNull(compareBy({ it.value }, { it.key != "English" }))
            ?: return Detection("English", false)
        // Any positive score is confident, so a title such as "Tera Love" (Hindi 1, English 1)
        // ties, and the tie rule gives Hindi.
        return Detection(best.key, true)
    }

    /**
     * Splits on each run of characters that are not letters, marks, apostrophes or hyphens, so
     * "don't" and "lo-fi" stay single tokens and can match the table entries.
     */
    private fun wordsOf(vararg parts: String): List<String> =
        parts.joinToString(" ").lowercase(Locale.ROOT)
            .split(Regex("[^\\p{L}\\p{M}'-]+"))
            .filter { it.isNotEmpty() }
}
