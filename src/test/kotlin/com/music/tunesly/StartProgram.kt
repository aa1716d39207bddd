package com.music.tunesly

import com.music.tunesly.data.model.UiState
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: starts the stand-in server, launches MainActivity as Android would,
 * goes through onboarding, lets Home load, then plays a song from Home; each screen is written to
 * target/screens/ as a PNG and as the text it shows.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartProgram {
    @Test
    fun start() = AppHarness(onboarded = false).use { app ->
        println("stand-in server: ${app.server.baseUrl}")
        show(app, "onboarding")
        app.click("Continue")
        app.click("☐ Hindi")
        app.click("☐ Punjabi")
        app.click("Next")
        app.click("Done")
        val model = app.activity.model()
        app.idleUntil { model._homePendingShelves.value == 0 && model._home.value is UiState.Success }
        show(app, "home")
        val song = (model._home.value as UiState.Success).data.flatMap { it.items }.first { it.videoId != null }
        app.click(song.title)
        app.idleUntil(5_000) { app.shows("Pause") }
        show(app, "now-playing")
    }

    private fun show(app: AppHarness, name: String) {
        val png = app.screenshot(name)
        val text = app.texts().joinToString("\n")
        File(png.parentFile, "$name.txt").writeText(text)
        println("== $name ($png)\n$text")
    }
}
