// PersistentCompositionLocalMap is internal to the Compose runtime.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.music.tunesly.ui.player

import androidx.compose.runtime.Composer
import androidx.compose.runtime.PersistentCompositionLocalMap
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.materialize

/*
 * Compose members that the shrinker inlined into the player bodies under names the source cannot
 * reach (ComposerImpl's private members, a function merged into another class), kept as calls.
 */

/** ComposerImpl's private `end(isNode)`: `end(false)` closes a replace group and `end(true)` a node. */
internal fun Composer.end(isNode: Boolean) = if (isNode) endNode() else endReplaceGroup()

/** ComposerImpl's private `currentCompositionLocalScope()`: the locals of the current composition point. */
internal fun Composer.currentCompositionLocalScope() = currentCompositionLocalMap as PersistentCompositionLocalMap

/** Compose UI's `materializeModifier`, which the shrinker merged into AbsoluteAlignment's class. */
internal fun AbsoluteAlignment.materializeModifier(composer: Composer, modifier: Modifier) = composer.materialize(modifier)
