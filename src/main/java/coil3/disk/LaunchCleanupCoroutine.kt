// SuspendLambda and some of the Compose types below are internal to their libraries.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package coil3.disk

import android.app.Application
import android.content.Context
import android.view.textclassifier.TextClassificationManager
import android.view.textclassifier.TextClassifier

import android.view.textclassifier.TextClassificationContext
import androidx.compose.foundation.text.selection.PlatformSelectionBehaviorsImpl
import androidx.compose.foundation.text.selection.SelectedTextType
import androidx.compose.runtime.MutableFloatState as ParcelableSnapshotMutableFloatState
import androidx.media3.exoplayer.ExoPlayer

import coil3.network.HttpException

import com.music.tunesly.callPrivate
import com.music.tunesly.data.Http
import com.music.tunesly.data.model.Song
import com.music.tunesly.playback.AudioCache
import com.music.tunesly.privateField
import com.music.tunesly.setPrivateField
import com.music.tunesly.ui.player.PlayerScrub

import java.io.File
import java.io.IOException

import kotlin.Pair
import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.internal.Intrinsics

import kotlinx.coroutines.Deferred

import okhttp3.Request

import okio.BufferedSink
import okio.blackholeSink
import okio.buffer

/**
 * One suspend lambda class serves nine unrelated jobs, and classId (0 to 8) picks which one runs.
 * The target field holds the single captured object, so its runtime type must match the case, or
 * the casts in invokeSuspend and create throw ClassCastException.
 */
@Suppress("EXPOSED_SUPER_CLASS") // SuspendLambda is internal to the standard library.
class LaunchCleanupCoroutine(
    val target: Any,
    completion: Continuation<Any?>?,
    val classId: Int
) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {
    /**
     * No branch ever suspends, so result is only the starting resume value, and getOrThrow
     * rethrows if the coroutine was resumed with a failure before any work ran.
     */
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        when (this.classId) {
            0 -> {
                result.getOrThrow()
                val diskLruCache = this.target as DiskLruCache
                // The initialized and closed check, the trim and the journal rewrite all run under
                // the cache's lock, so the check cannot go stale before trimToSize runs.
                synchronized(diskLruCache.lock) {
                    if (!diskLruCache.initialized || diskLruCache.closed) {
                        // An uninitialized or already closed cache is left untouched, and the
                        // lambda still completes with Unit.
                        return kotlin.Unit
                    }
                    try {
                        diskLruCache.trimToSize()
                    } catch (e: IOException) {
                        // A failed trim is only recorded in a flag and not rethrown, so the
                        // journal rewrite below is still attempted.
                        diskLruCache.mostRecentTrimFailed = true
                    }
                    try {
                        // Rewrite the journal once enough redundant operations have piled up.
                        if (diskLruCache.operationsSinceRewrite >= 2000) {
                            // The threshold is inclusive: at 1999 operations since the last
                            // rewrite nothing happens, and at 2000 the journal is rewritten.
                            diskLruCache.writeJournal()
                        }
                    } catch (e: IOException) {
                        diskLruCache.mostRecentRebuildFailed = true
                        // After a failed rebuild, the flag records the failure and journal output
                        // goes to a sink that throws every byte away, so later journal appends do
                        // not fail.
                        diskLruCache.journalWriter = blackholeSink().buffer()
                    }
                    return kotlin.Unit
                }
            }
            1 -> {
                result.getOrThrow()
                val platformSelectionBehaviorsImpl = this.target as PlatformSelectionBehaviorsImpl
                val context = platformSelectionBehaviorsImpl.context
                val selectedTextType = platformSelectionBehaviorsImpl.selectedTextType
                // getSystemService with a class argument looks the TextClassificationManager up by
                // type.
                val textClassificationManager = context.getSystemService(TextClassificationManager::class.java)
                val ordinal = selectedTextType.ordinal
                // The enum position picks the widget type string: ordinal 0 gives "edittext",
                // ordinal 1 gives "textview", and any other ordinal throws.
                val widgetType = when (ordinal) {
                    0 -> "edittext"
                    1 -> "textview"
                    else -> throw NoWhenBranchMatchedException()
                }
                checkNotNull(textClassificationManager)
                val session = textClassificationManager.createTextClassificationSession(
                    TextClassificationContext.Builder(
                        context.getPackageName(),
                        widgetType
                    ).build()
                )
                // The new session is stored on the target and also becomes the lambda's result.
                platformSelectionBehaviorsImpl.textClassificationSession = session
                return session
            }
            2 -> {
                result.getOrThrow()
                val videoId: String = (this.target as Song).videoId
                var cached = false
                // A null cache or a blank videoId such as "  " skips the lookup, so the result
                // stays false.
                if (AudioCache.cache != null && !videoId.isBlank()) {
                    val keys = AudioCache.keysOf(videoId)
                    if (!keys.isEmpty()) {
                        // Keys are checked in order, and the loop stops at the first key that has
                        // any span whose isCached is true. Keys with no spans are skipped.
                        for (key in keys) {
                            val cache = AudioCache.cache
                            if (cache == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("cache")
                                throw NullPointerException()
                            }
                            val cachedSpans = cache.getCachedSpans(key)
                            if (cachedSpans.isEmpty()) {
                                continue
                            }
                            if (cachedSpans.any { it.isCached }) {
                                cached = true
                                break
                            }
                        }
                    }
                }
                // The result is true only when some key had at least one cached span.
                return cached
            }
            3 -> {
                result.getOrThrow()
                // Only the direct entries of cacheDir/updates are deleted. File.delete returns
                // false instead of throwing, and it will not remove a non-empty subdirectory.
                val listFiles = File((this.target as Application).getCacheDir(), "updates").listFiles()
                if (listFiles != null) {
                    for (file in listFiles) {
                        file.delete()
                    }
                    // The result is Unit when the directory could be listed, and null when
                    // listFiles returned null, for example when the directory does not exist.
                    return kotlin.Unit
                }
                return null
            }
            4 -> {
                result.getOrThrow()
                // execute blocks the calling thread until the response arrives, and an IOException
                // from the call propagates out of the lambda.
                val response = Http.client.newCall((this.target as Request.Builder).build()).execute()
                val code = response.code
                // use closes the response after reading, even if reading throws. The body is read
                // only for code 200, so a 404 yields Pair(404, null).
                return response.use {
                    var content: String? = null
                    if (code == 200) {
                        val body = response.body
                        if (body != null) {
                            content = body.string()
                        }
                    }
                    Pair(code, content)
                }
            }
            5 -> {
                result.getOrThrow()
                // The Deferred itself is returned without being awaited.
                return this.target as Deferred<*>
            }
            6 -> {
                // The player is released and the lambda completes with Unit.
                result.getOrThrow(); (this.target as ExoPlayer).release(); return kotlin.Unit
            }
            // The float state is reset to 0f.
            7 -> {
                result.getOrThrow()
                (this.target as ParcelableSnapshotMutableFloatState).floatValue = 0f
                return kotlin.Unit
            }
            else -> {
                // Any classId other than 0 to 7 lands here and clears the pending seek.
                result.getOrThrow()
                (this.target as PlayerScrub).pendingSeek = null
                return kotlin.Unit
            }
        }
    }

    /**
     * create ignores value and builds a fresh instance with the same target and classId, bound to
     * the new completion. The final branch always uses classId 8.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<kotlin.Unit> {
        when (this.classId) {
            0 -> return LaunchCleanupCoroutine(
                this.target as DiskLruCache,
                completion as Continuation<Any?>,
                0
            ) as Continuation<kotlin.Unit>
            1 -> return LaunchCleanupCoroutine(
                this.target as PlatformSelectionBehaviorsImpl,
                completion as Continuation<Any?>,
                1
            ) as Continuation<kotlin.Unit>
            2 -> return LaunchCleanupCoroutine(
                this.target as Song,
                completion as Continuation<Any?>,
                2
            ) as Continuation<kotlin.Unit>
            3 -> return LaunchCleanupCoroutine(
                this.target as Application,
                completion as Continuation<Any?>,
                3
            ) as Continuation<kotlin.Unit>
            4 -> return LaunchCleanupCoroutine(
                this.target as Request.Builder,
                completion as Continuation<Any?>,
                4
            ) as Continuation<kotlin.Unit>
            5 -> return LaunchCleanupCoroutine(
                this.target as Deferred<*>,
                completion as Continuation<Any?>,
                5
            ) as Continuation<kotlin.Unit>
            6 -> return LaunchCleanupCoroutine(
                this.target as ExoPlayer,
                completion as Continuation<Any?>,
                6
            ) as Continuation<kotlin.Unit>
            7 -> return LaunchCleanupCoroutine(
                this.target as ParcelableSnapshotMutableFloatState,
                completion as Continuation<Any?>,
                7
            ) as Continuation<kotlin.Unit>
            else -> return LaunchCleanupCoroutine(
                this.target as PlayerScrub,
                completion as Continuation<Any?>,
                8
            ) as Continuation<kotlin.Unit>
        }
    }

    /**
     * invoke creates a fresh coroutine and runs it at once with a successful Unit. Cases 0 to 5
     * return the body's result, and the other cases discard it and return Unit.
     */
    override fun invoke(value: Any?, completion: Any?): Any? {
        when (this.classId) {
            0, 1, 2, 3, 4, 5 -> return (create(value, completion as Continuation<*>) as LaunchCleanupCoroutine)
                .invokeSuspend(Result.success(kotlin.Unit))
            else -> {
                (create(value, completion as Continuation<*>) as LaunchCleanupCoroutine)
                    .invokeSuspend(Result.success(kotlin.Unit))
                return kotlin.Unit
            }
        }
    }
}

// Cases 0 and 1 use members that coil and Compose keep private (read through com.music.tunesly's LibraryPrivates).
private val DiskLruCache.lock: Any get() = privateField("lock")

private val DiskLruCache.initialized: Boolean get() = privateField("initialized")

private val DiskLruCache.closed: Boolean get() = privateField("closed")

private val DiskLruCache.operationsSinceRewrite: Int get() = privateField("operationsSinceRewrite")

private var DiskLruCache.mostRecentTrimFailed: Boolean
    get() = privateField("mostRecentTrimFailed")
    set(value) = setPrivateField("mostRecentTrimFailed", value)

private var DiskLruCache.mostRecentRebuildFailed: Boolean
    get() = privateField("mostRecentRebuildFailed")
    set(value) = setPrivateField("mostRecentRebuildFailed", value)

private var DiskLruCache.journalWriter: BufferedSink?
    get() = privateField("journalWriter")
    set(value) = setPrivateField("journalWriter", value)

private fun DiskLruCache.trimToSize() = callPrivate<Unit?>("trimToSize")

private fun DiskLruCache.writeJournal() = callPrivate<Unit?>("writeJournal")

private val PlatformSelectionBehaviorsImpl.context: Context get() = privateField("context")

private val PlatformSelectionBehaviorsImpl.selectedTextType: SelectedTextType get() = privateField("selectedTextType")

private var PlatformSelectionBehaviorsImpl.textClassificationSession: TextClassifier?
    get() = privateField("textClassificationSession")
    set(value) = setPrivateField("textClassificationSession", value)

