/*
 * The carried library copies (LaunchCleanupCoroutine cases 0 and 1, MainActivityKtExternalSyntheticLambda367
 * variant 1, runScrollAnimation in MainViewModelHelpers.kt, ReconcileLoop branches 2 and 3) use members that coil and
 * Compose keep private; they reach them by reflection (the served libraries do the same work through them directly).
 */
package com.music.tunesly

import java.lang.reflect.InvocationTargetException

/** The private field [name] that [owner] (by default the receiver's own class) declares. */
@Suppress("UNCHECKED_CAST")
internal fun <T> Any.privateField(name: String, owner: Class<*> = javaClass): T =
    owner.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

internal fun Any.setPrivateField(name: String, value: Any?, owner: Class<*> = javaClass) {
    owner.getDeclaredField(name).apply { isAccessible = true }.set(this, value)
}

/** Calls the private method [name] with [args] (parameter type to value); what it throws comes through unwrapped. */
@Suppress("UNCHECKED_CAST")
internal fun <T> Any.callPrivate(name: String, vararg args: Pair<Class<*>, Any?>): T = try {
    javaClass.getDeclaredMethod(name, *args.map { it.first }.toTypedArray()).apply { isAccessible = true }
        .invoke(this, *args.map { it.second }.toTypedArray()) as T
} catch (e: InvocationTargetException) {
    throw e.targetException
}
