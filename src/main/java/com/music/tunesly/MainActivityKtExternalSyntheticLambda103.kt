/*
 * Wraps a nullable no-argument function and, on each call, runs one fixed behaviour chosen by the
 * integer id given at construction. Most branches call the wrapped function and return Unit. Some
 * first reset shared state, such as the download session, the sleep timer or the translation
 * language. Others read a number from the function and return a Boolean threshold test or a
 * clamped progress value. Every branch that uses `!!` needs a non-null function; only ids 27 and
 * 28 accept null.
 */
// Branch 1 is a property getter of the quickjs binding DSL that the shrinker merged in.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.music.tunesly

import kotlin.ranges.coerceIn
import com.dokar.quickjs.binding.DslProperty
import com.music.tunesly.data.listentogether.ListenTogether
import com.music.tunesly.data.settings.AppSettings
import com.music.tunesly.download.DownloadSession
import com.music.tunesly.playback.SleepTimer

class MainActivityKtExternalSyntheticLambda103(
    function: (() -> Any?)?,
    classId: Int,
) : () -> Any? {
    // Selects which of the merged lambda bodies runs.
    @JvmField
    val `$r8$classId`: Int = classId

    @JvmField
    val `f$0`: (() -> Any?)? = function

    override fun invoke(): Any? {
        val classId = `$r8$classId`
        val function = `f$0`
        val unit = Unit
        return when (classId) {
            0 -> {
                // Returns whether controls are locked, and runs the wrapped function only when
                // they are, so a true result always follows that call.
                val controlsLocked = ListenTogether.state.value.controlsLocked
                if (controlsLocked) {
                    function!!.invoke()
                }
                controlsLocked
            }
            1 -> DslProperty.`$r8$lambda$R0ODceRVGnBg1EDwTOQYKHwjsaA`(function)
            2 -> {
                function!!.invoke()
                unit
            }
            3 -> {
                function!!.invoke()
                unit
            }
            4 -> {
                function!!.invoke()
                unit
            }
            5 -> {
                function!!.invoke()
                unit
            }
            6 -> {
                function!!.invoke()
                unit
            }
            7 -> {
                function!!.invoke()
                unit
            }
            8 -> {
                // Replaces the download state with a fresh default State before the wrapped
                // function runs, so the callback already sees the reset state.
                DownloadSession._state.value = DownloadSession.State()
                function!!.invoke()
                unit
            }
            9 -> {
                // Resets all three timer values before the callback runs, so the callback sees
                // them already cleared.
                SleepTimer.minutes.value = null
                SleepTimer.deadline.value = null
                SleepTimer.afterTrack.value = true
                function!!.invoke()
                unit
            }
            10 -> {
                SleepTimer.cancel()
                function!!.invoke()
                unit
            }
            11 -> {
                AppSettings.setTranslationLanguage("")
                function!!.invoke()
                unit
            }
            // Ids 12 to 18 read the function's result as a Number and compare it as a Float. For
            // example, 0.5 gives true for ids 12, 14, 15 and 18, and false for ids 13, 16 and 17.
            12 -> (function!!.invoke() as Number).toFloat() > 0.0f
            13 -> (function!!.invoke() as Number).toFloat() == 0.0f
            14 -> (function!!.invoke() as Number).toFloat() >= 0.01f
            15 -> (function!!.invoke() as Number).toFloat() >= 0.5f
            16 -> (function!!.invoke() as Number).toFloat() >= 0.999f
            17 -> (function!!.invoke() as Number).toFloat() >= 1.0f
            18 -> (function!!.invoke() as Number).toFloat() < 1.0f
            19 -> function!!.invoke() as Boolean
            // Ids 20 to 23 map a sub-range of the input onto 0..1 and clamp it. For id 20, an
            // input of 0.15 gives 0, 0.575 gives 0.5, and anything at or above 1.0 gives 1.
            20 -> (((function!!.invoke() as Number).toFloat() - 0.15f) / 0.85f).coerceIn(0.0f, 1.0f)
            21 -> (((function!!.invoke() as Number).toFloat() - 0.04f) / 0.36f).coerceIn(0.0f, 1.0f)
            22 -> (((function!!.invoke() as Number).toFloat() - 0.22f) / 0.45f).coerceIn(0.0f, 1.0f)
            23 -> (((function!!.invoke() as Number).toFloat() - 0.28f) / 0.48f).coerceIn(0.0f, 1.0f)
            24 -> {
                // Eases out quadratically over inputs 0..0.78 and scales the result to 0..720. An
                // input of 0.39 gives remaining 0.5 and a result of (1 - 0.25) * 720 = 540; any
                // input at or above 0.78 gives 720.
                val remaining = 1.0f - ((function!!.invoke() as Number).toFloat() / 0.78f).coerceIn(0.0f, 1.0f)
                (1.0f - (remaining * remaining)) * 720.0f
            }
            25 -> {
                function!!.invoke()
                unit
            }
            26 -> {
                function!!.invoke()
                unit
            }
            27 -> {
                // Ids 27 and 28 skip the call when no function was given, and return Unit either
                // way.
                if (function != null) {
                    function.invoke()
                }
                unit
            }
            28 -> {
                if (function != null) {
                    function.invoke()
                }
                unit
            }
            else -> {
                // Any id not matched above also calls the function and returns Unit, the same as
                // ids 2 to 7.
                function!!.invoke()
                unit
            }
        }
    }
}
