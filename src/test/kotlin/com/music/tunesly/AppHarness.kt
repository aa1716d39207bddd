package com.music.tunesly

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import androidx.media3.session.MediaSessionService
import com.music.tunesly.data.model.UiState
import com.music.tunesly.data.settings.AppSettings
import com.music.tunesly.playback.PlaybackService
import com.music.tunesly.ui.MainViewModel
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubs.server.StandInServer

/** Runs the app as Android starts it, against the stand-in server, and reads what its screen shows. */
class AppHarness(onboarded: Boolean = true) : AutoCloseable {
    val server: StandInServer = stubs.server.start()

    init {
        AppSettings.setServiceBaseUrl(server.baseUrl)
        // A returning user: onboarding was done at an earlier start.
        RuntimeEnvironment.getApplication().getSharedPreferences("tunesly_app", 0).edit()
            .putBoolean("onboarding_done", onboarded).commit()
    }

    /** PlaybackService as the system would bind it for the activity's MediaController. */
    private var serviceController: ServiceController<PlaybackService>? = null

    val service: PlaybackService by lazy {
        val app = RuntimeEnvironment.getApplication()
        Robolectric.buildService(PlaybackService::class.java).create().also { serviceController = it }.get().also { service ->
            val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setClassName(app, PlaybackService::class.java.name)
            shadowOf(app).setComponentNameAndServiceForBindService(intent.component, service.onBind(intent))
        }
    }

    val activity: MainActivity by lazy {
        service
        Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idleUntil(1_000) { false } }
    }

    /** Lets the main looper run frames (16 ms each) while background work goes on, until [done] or the time is up. */
    fun idleUntil(timeoutMs: Long = 15_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            // Compose's global apply observer is bound to the first test's main thread dispatcher;
            // state written outside composition (clicks, loaders) is announced here instead.
            Snapshot.sendApplyNotifications()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            if (done()) return true
            Thread.sleep(5)
        }
        return false
    }

    private fun nodes(): List<SemanticsNode> {
        val root = findRoot(activity.window.decorView) ?: return emptyList()
        // state changes recompose on the frame clock; lay out before reading what shows
        root.measureAndLayoutForTest()
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        walk(root.semanticsOwner.unmergedRootSemanticsNode)
        return out
    }

    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    /** Every text on screen, in layout order. */
    fun texts(): List<String> = nodes().flatMap { it.texts() }

    fun shows(text: String) = texts().any { it.contains(text) }

    /** Clicks the innermost clickable that holds [text] (itself or its nearest clickable parent). */
    fun click(text: String) {
        val node = nodes().lastOrNull { n -> n.texts().any { it == text } } ?: error("no \"$text\" in ${texts()}")
        var n: SemanticsNode? = node
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        checkNotNull(n?.config?.getOrNull(SemanticsActions.OnClick)?.action) { "\"$text\" is not clickable" }.invoke()
        idleUntil(300) { false }
    }

    /** Types [text] into the text field labelled [label]. */
    fun type(label: String, text: String) {
        var n: SemanticsNode? = nodes().lastOrNull { n -> n.texts().any { it == label } } ?: error("no field \"$label\"")
        while (n != null && n.config.getOrNull(SemanticsActions.SetText) == null) n = n.parent
        checkNotNull(n?.config?.getOrNull(SemanticsActions.SetText)?.action) { "\"$label\" takes no text" }.invoke(AnnotatedString(text))
        idleUntil(300) { false }
    }

    /** Waits for Home to settle: no shelf pending and most shelves in. */
    fun homeLoaded(): MainViewModel = activity.model().also { model ->
        check(idleUntil { model._homePendingShelves.value == 0 && model.shelves().size >= 8 }) { "Home did not load" }
    }

    /** Writes the screen as a PNG under target/screens/. */
    fun screenshot(name: String): File {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return File("target/screens/$name.png").also { f ->
            f.parentFile.mkdirs()
            f.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    override fun close() {
        // the media session ids are process-wide: the next test's service needs this one gone
        serviceController?.destroy()
        server.stop()
    }

    private fun findRoot(v: View): RootForTest? =
        v as? RootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findRoot(g.getChildAt(it)) } }
}

fun MainViewModel.shelves() = (_home.value as? UiState.Success)?.data.orEmpty()

/** The activity's MainViewModel, the one its screens read. */
fun MainActivity.model(): MainViewModel = ViewModelProvider(this)[MainViewModel::class.java]
