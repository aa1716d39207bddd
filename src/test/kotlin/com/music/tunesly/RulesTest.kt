package com.music.tunesly

import com.music.tunesly.data.AppUpdateChecker
import com.music.tunesly.data.model.Song
import com.music.tunesly.playback.SongVibeAnalyzer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the app rests on: version order, language matching, the merged thresholds. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun versionsCompareByPartsWithMissingPartsAsZeroAndPreReleasesBelow() {
        // the app is 2.4.6
        assertTrue(AppUpdateChecker.isNewer("2.5.0"))
        assertTrue(AppUpdateChecker.isNewer("2.4.10"))
        assertFalse(AppUpdateChecker.isNewer("2.4.6"))
        assertFalse(AppUpdateChecker.isNewer("2.4.5.9"))
        assertFalse(AppUpdateChecker.isNewer("2.4.6-beta"))
        assertEquals(listOf(1, 0, 2), AppUpdateChecker.parseVersion("1.x.2").parts)
        assertTrue(AppUpdateChecker.parseVersion("3.0-rc1").isPreRelease)
    }

    @Test
    fun strictLanguageMatchNeedsAPositiveDetectionWhileAllowedAlsoTakesUndetected() {
        val hindi = Song("a", "तुम ही हो", "Arijit Singh")
        val tamil = Song("b", "மழை இரவு", "Sid Sriram")
        val latin = Song("c", "Quiet Harbour", "Nova Lane")
        assertEquals("Hindi", SongVibeAnalyzer.analyze(hindi).detectedLanguage)
        assertTrue(SongVibeAnalyzer.isLanguageStrictMatch(hindi, "Hindi"))
        assertFalse(SongVibeAnalyzer.isLanguageStrictMatch(tamil, "Hindi"))
        assertFalse(SongVibeAnalyzer.isLanguageAllowed(tamil, "Hindi"))
        assertFalse(SongVibeAnalyzer.isLanguageStrictMatch(latin, "Hindi"))
        assertTrue(SongVibeAnalyzer.isLanguageAllowed(latin, "Hindi"))
    }

    private fun lambda103(id: Int, value: Any?) = MainActivityKtExternalSyntheticLambda103({ value }, id).invoke()

    @Test
    fun mergedThresholdsAndRangesOfLambda103() {
        assertEquals(listOf(true, false, true, true, false, false, true),
            (12..18).map { lambda103(it, 0.5) })
        assertEquals(listOf(false, true), listOf(lambda103(12, 0), lambda103(13, 0)))
        assertEquals(true, lambda103(17, 1.0f))
        assertEquals(false, lambda103(18, 1.0f))
        assertEquals(0f, lambda103(20, 0.15f))
        assertEquals(0.5f, lambda103(20, 0.575f) as Float, 1e-5f)
        assertEquals(1f, lambda103(21, 2f))
        assertEquals(0f, lambda103(22, 0f))
        assertEquals(0.5f, lambda103(23, 0.52f) as Float, 1e-5f)
        assertEquals(540f, lambda103(24, 0.39f) as Float, 1e-3f)
        assertEquals(720f, lambda103(24, 5f))
    }
}
