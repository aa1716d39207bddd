/*
 * Supplies two Compose blocks behind one three-argument function, picked by the variant each
 * constructor sets. Variant 0 is a measure block: it reads a progress fraction, derives a square
 * pixel size from amount and THUMB_SIZE, measures the single child within the parent's constraints
 * and places it. Variant 1 is a composable body for a TuneslyPublicProfile: a padded column with a
 * top-artists heading, then either a placeholder line or a FlowRow of ArtistChipsLambda chips,
 * then an account card with three label/value rows. The fields are set once per constructor and
 * read on every invoke, so amount is a starting size in variant 0 and a number of hours in variant
 * 1.
 */
package com.music.tunesly.ui.player

import androidx.collection.internal.Lock
import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.ColumnMeasurePolicy
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.RowMeasurePolicy
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.shape.RoundedCornerShapeKt
import androidx.compose.material3.TextKt
import androidx.compose.material3.Typography
import androidx.compose.material3.TypographyKt
import androidx.compose.runtime.`Anchor$$ExternalSyntheticOutline0`
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.PersistentCompositionLocalMap
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.Expect_jvmKt
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.BlurKt
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorKt
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.ConstraintsKt
import androidx.compose.ui.unit.InlineClassHelperKt
import androidx.fragment.app.FragmentManager.FragmentIntentSenderContract

import coil3.compose.`ConstraintsSizeResolver$$ExternalSyntheticLambda0`

import com.music.tunesly.data.tuneslycloud.TuneslyPublicProfile
import com.music.tunesly.ui.components.ArtistChipsLambda

import org.bouncycastle.asn1.`ASN1BMPString$$ExternalSyntheticOutline0`

import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function3

/**
 * Variant 0 measures the artwork thumbnail at a size interpolated towards THUMB_SIZE;
 * variant 1 composes the profile's "top artists" and account activity list item.
 */
class NowPlayingLayoutLambda : Function3<Any?, Any?, Any?, Any?> {
    /**
     * Selects the branch in invoke: the progress constructor sets 0 and the profile constructor
     * sets 1.
     */
    @JvmField val variant: Int
    /**
     * Variant 0 uses it as the size the thumbnail starts from before interpolation, while variant
     * 1 prints it as hours with one decimal.
     */
    @JvmField val amount: Float
    /**
     * Holds the progress Function0 in variant 0 and the TuneslyPublicProfile in variant 1; invoke
     * casts it by variant, so the stored object must match the variant or the cast throws
     * ClassCastException.
     */
    @JvmField val target: Any?

    constructor(amount: Float, progress: Function0<*>) {
        variant = 0
        this.amount = amount
        target = progress
    }

    /**
     * The arguments change meaning per variant: MeasureScope, Measurable and Constraints for
     * variant 0; for variant 1 the second is the ComposerImpl and the third the changed flags, and
     * the first is not read. Variant 0 returns the MeasureResult and variant 1 returns Unit.
     */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        when (variant) {
            0 -> {
                val progress = target as Function0<*>
                val scope = p1 as MeasureScope
                val measurable = p2 as Measurable
                val constraints = p3 as Constraints
                val thumbSize = NowPlayingScreenKt.THUMB_SIZE
                // The progress function is called on every measure pass, so each new value is
                // picked up the next time this block measures; it must return a Number.
                val fraction = (progress.invoke() as Number).toFloat()
                // The size comes from lerp given amount, THUMB_SIZE and the fraction, and
                // roundToPx then rounds that dp value to whole pixels.
                val sizePx = scope.roundToPx_0680j_4(FragmentIntentSenderContract.lerp(amount, thumbSize, fraction))
                val constraintsValue = constraints.value
                // A negative size stops here with IllegalArgumentException, before the child is
                // measured.
                if (!(sizePx >= 0 && sizePx >= 0)) {
                    InlineClassHelperKt.throwIllegalArgumentException("width and height must be >= 0")
                }
                // The fixed sizePx by sizePx constraints are coerced into the incoming ones, so
                // the parent still limits the size: with sizePx 120 and an incoming max width of
                // 100, the child is measured 100 wide, and 120 high if the height allows it.
                val placeable: Placeable = measurable.measure_BRTryo0(
                    ConstraintsKt.constrain_N9IONVI(
                        constraintsValue,
                        ConstraintsKt.createConstraints(sizePx, sizePx, sizePx, sizePx)
                    )
                )
                // The reported size comes from the placeable and not from sizePx, so any clamping
                // above is passed on to the parent.
                val width = placeable.width
                val height = placeable.height
                val placement = `ConstraintsSizeResolver$$ExternalSyntheticLambda0`(placeable, 15)
                // No alignment lines are reported, and placement is built from the measured
                // placeable.
                return scope.layout(width, height, emptyMap(), placement)
            }
            else -> {
                // Casts the stored target to the profile that every text and chip below reads
                // from.
                val profile = target as TuneslyPublicProfile
                val composer = p2 as ComposerImpl
                val changed = p3 as Int
                // When shouldExecute returns false, skipToGroupEnd skips the whole body and the
                // content composed earlier stays.
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    val padding = 16f
                    val companion = Modifier.Companion
                    // The outer column gets 16 units of padding on every side, and the card below
                    // reuses the same value inside.
                    val modifier = OffsetKt.padding_3ABfNKs(companion, padding)
                    val top = Arrangement.Top
                    val start = Alignment.Start
                    // The outer column stacks its children from the top and aligns them to the
                    // start edge.
                    val policy: ColumnMeasurePolicy = ColumnKt.columnMeasurePolicy(top, start, composer, 0)
                    val hashCode = composer.compositeKeyHashCode.hashCode()
                    val map: PersistentCompositionLocalMap = composer.currentCompositionLocalScope()
                    val materialized = AbsoluteAlignment.materializeModifier(composer, modifier)
                    val nodeFactory = ComposeUiNode.Constructor
                    // Each node opened with startReusableNode must be closed by a matching
                    // composer.end(true); this outer column is closed by the last of the four ends
                    // at the bottom.
                    composer.startReusableNode()
                    // During the first composition a new layout node is created from the
                    // ComposeUiNode constructor, and on recomposition the existing node is reused.
                    if (composer.inserting) {
                        composer.createNode(nodeFactory)
                    } else {
                        composer.useNode()
                    }
                    val setMeasurePolicy = ComposeUiNode.SetMeasurePolicy
                    // Measure policy, composition locals, key hash and modifier are written onto
                    // the node in this order; the key hash goes through init_impl, which applies
                    // it only when the node is first inserted.
                    Updater.set_impl(composer, policy, setMeasurePolicy)
                    val setLocals = ComposeUiNode.SetResolvedCompositionLocals
                    Updater.set_impl(composer, map, setLocals)
                    val setKeyHash = ComposeUiNode.SetCompositeKeyHash
                    Updater.init_impl(composer, hashCode, setKeyHash)
                    val deactivatedAssertion = ComposeUiNode.ApplyOnDeactivatedNodeAssertion
                    Updater.reconcile_impl(composer, deactivatedAssertion)
                    val setModifier = ComposeUiNode.SetModifier
                    Updater.set_impl(composer, materialized, setModifier)
                    val local = TypographyKt.LocalTypography
                    // The heading style is the theme's titleMedium with its weight set to bold,
                    // and the same copy is rebuilt for the second heading.
                    val titleMedium = (composer.consume(local) as Typography).titleMedium
                    val weight = FontWeight.Bold
                    val style = TextStyle.`copy_p1EtxEg$default`(
                        titleMedium, 0L, 0L, weight, null, 0L, null, 0,
                        0, 0L, null, 16777211
                    )
                    // White is the base colour for all text here; secondary lines are drawn as
                    // copies of it with lower alpha.
                    val white = Color.White
                    TextKt.Text__4IGK_g(
                        "Top Artists Listened", null, white, 0L, null, 0L, null, null, 0L, 0, false, 0,
                        0, null, style, composer, 390, 0, 65530
                    )
                    val spacing = 10f
                    // A 10-unit gap separates the heading from the artist content; the same
                    // spacing is used between the card rows.
                    OffsetKt.Spacer(composer, SizeKt.height_3ABfNKs(companion, spacing))
                    // The two branches use different replace-group keys, so switching between an
                    // empty and a non-empty artist list drops one branch's content and composes
                    // the other fresh.
                    if (profile.topArtists.isEmpty()) {
                        composer.startReplaceGroup(-1794256755)
                        val bodySmall = (composer.consume(local) as Typography).bodySmall
                        TextKt.Text__4IGK_g(
                            "Listening history building up...", null,
                            Color.`copy_wmQWz5c$default`(0.6f, white), 0L, null, 0L, null, null, 0L, 0, false, 0, 0,
                            null, bodySmall, composer, 390, 0, 65530
                        )
                        // end(false) closes the replace group, not a node, and must run on the
                        // same path as its start.
                        composer.end(false)
                    } else {
                        composer.startReplaceGroup(-1793899170)
                        val fullWidth = SizeKt.fillMaxWidth(companion, 1.0f)
                        val chipSpacing = 8f
                        // Chips wrap onto new lines across the full width, with 8 units between
                        // chips and between lines; each chip's content comes from
                        // ArtistChipsLambda built with the profile.
                        OffsetKt.FlowRow(
                            fullWidth, Arrangement.spacedBy_0680j_4(chipSpacing),
                            Arrangement.spacedBy_0680j_4(chipSpacing), null, 0, 0,
                            Expect_jvmKt.rememberComposableLambda(
                                1271872444,
                                ArtistChipsLambda(profile, 16), composer
                            ), composer, 1573302
                        )
                        composer.end(false)
                    }
                    // A 24-unit gap, larger than the others, separates the artists section from
                    // the account section.
                    OffsetKt.Spacer(composer, SizeKt.height_3ABfNKs(companion, 24f))
                    TextKt.Text__4IGK_g(
                        "Account & Activity", null, white, 0L, null, 0L, null, null, 0L, 0, false, 0, 0,
                        null,
                        TextStyle.`copy_p1EtxEg$default`(
                            (composer.consume(local) as Typography).titleMedium, 0L, 0L,
                            weight, null, 0L, null, 0, 0, 0L, null, 16777211
                        ), composer, 390, 0, 65530
                    )
                    val cardBase = `ASN1BMPString$$ExternalSyntheticOutline0`.m(
                        companion, spacing, composer, companion,
                        1.0f
                    )
                    val cornerRadius = 18f
                    // The clip uses the rounded 18-unit shape, so the gradient, drawn with the
                    // default shape, stays inside the same rounded corners that the border
                    // outlines.
                    val clipped = BlurKt.clip(cardBase, RoundedCornerShapeKt.RoundedCornerShape_0680j_4(cornerRadius))
                    // The two gradient stops run from top to bottom in list order: colors[0] at
                    // the top and colors[1] at the bottom.
                    val colors = arrayOfNulls<Color>(2)
                    val topColor = ColorKt.Color(419430399)
                    colors[0] = Color(topColor)
                    val bottomColor = ColorKt.Color(184549375)
                    colors[1] = Color(bottomColor)
                    val cardModifier = ImageKt.border_xT4_qwU(
                        ImageKt.`background$default`(
                            clipped,
                            Lock.`verticalGradient_8A_3gB4$default_2`(colors.asList(), 0.0f, 0.0f, 14), null, 6
                        ), 1f, ColorKt.Color(654311423),
                        RoundedCornerShapeKt.RoundedCornerShape_0680j_4(cornerRadius)
                    )
                    // The card is a Box aligned to the top start that does not pass its minimum
                    // constraints on to its content.
                    val boxPolicy: MeasurePolicy = BoxKt.maybeCachedBoxMeasurePolicy(Alignment.TopStart, false)
                    val boxHashCode = composer.compositeKeyHashCode.hashCode()
                    val boxMap: PersistentCompositionLocalMap = composer.currentCompositionLocalScope()
                    val boxMaterialized = AbsoluteAlignment.materializeModifier(composer, cardModifier)
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(nodeFactory)
                    } else {
                        composer.useNode()
                    }
                    Updater.set_impl(composer, boxPolicy, setMeasurePolicy)
                    Updater.set_impl(composer, boxMap, setLocals)
                    `Anchor$$ExternalSyntheticOutline0`.m(boxHashCode, composer, setKeyHash, composer, deactivatedAssertion)
                    Updater.set_impl(composer, boxMaterialized, setModifier)
                    // The card's inner column gets the same 16-unit padding as the outer column.
                    val innerPadding = OffsetKt.padding_3ABfNKs(companion, padding)
                    val columnPolicy: ColumnMeasurePolicy = ColumnKt.columnMeasurePolicy(top, start, composer, 0)
                    val columnHashCode = composer.compositeKeyHashCode.hashCode()
                    val columnMap: PersistentCompositionLocalMap = composer.currentCompositionLocalScope()
                    val columnMaterialized = AbsoluteAlignment.materializeModifier(composer, innerPadding)
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(nodeFactory)
                    } else {
                        composer.useNode()
                    }
                    Updater.set_impl(composer, columnPolicy, setMeasurePolicy)
                    Updater.set_impl(composer, columnMap, setLocals)
                    `Anchor$$ExternalSyntheticOutline0`.m(columnHashCode, composer, setKeyHash, composer, deactivatedAssertion)
                    Updater.set_impl(composer, columnMaterialized, setModifier)
                    val listenRowModifier = SizeKt.fillMaxWidth(companion, 1.0f)
                    val spaceBetween = Arrangement.SpaceBetween
                    val alignTop = Alignment.Top
                    // SpaceBetween puts the label at the start and the value at the end of each
                    // full-width row; all three rows use this same setup.
                    val listenRowPolicy: RowMeasurePolicy = RowKt.rowMeasurePolicy(spaceBetween, alignTop, composer, 6)
                    val listenRowHashCode = composer.compositeKeyHashCode.hashCode()
                    val listenRowMap: PersistentCompositionLocalMap = composer.currentCompositionLocalScope()
                    val listenRowMaterialized = AbsoluteAlignment.materializeModifier(composer, listenRowModifier)
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(nodeFactory)
                    } else {
                        composer.useNode()
                    }
                    Updater.set_impl(composer, listenRowPolicy, setMeasurePolicy)
                    Updater.set_impl(composer, listenRowMap, setLocals)
                    `Anchor$$ExternalSyntheticOutline0`.m(listenRowHashCode, composer, setKeyHash, composer, deactivatedAssertion)
                    Updater.set_impl(composer, listenRowMaterialized, setModifier)
                    // Labels use white at 62% alpha and values use full white in bold, so in each
                    // row the value stands out from its label.
                    TextKt.Text__4IGK_g(
                        "Total Listen Time", null, Color.`copy_wmQWz5c$default`(0.62f, white), 0L, null,
                        0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 390, 0, 131066
                    )
                    // Formats to one decimal place, so an amount of 12.345 shows as "12.3 hours";
                    // String.format uses the default locale, so the decimal separator can be a
                    // comma.
                    TextKt.Text__4IGK_g(
                        String.format("%.1f hours", amount), null, white, 0L, weight, 0L, null,
                        null, 0L, 0, false, 0, 0, null, null, composer, 196992, 0, 131034
                    )
                    // Closes the listen-time row node, which must happen before the spacer so the
                    // spacer lands in the card column.
                    composer.end(true)
                    OffsetKt.Spacer(composer, SizeKt.height_3ABfNKs(companion, spacing))
                    val favoritesRowModifier = SizeKt.fillMaxWidth(companion, 1.0f)
                    val favoritesRowPolicy: RowMeasurePolicy = RowKt.rowMeasurePolicy(spaceBetween, alignTop, composer, 6)
                    val favoritesRowHashCode = composer.compositeKeyHashCode.hashCode()
                    val favoritesRowMap: PersistentCompositionLocalMap = composer.currentCompositionLocalScope()
                    val favoritesRowMaterialized = AbsoluteAlignment.materializeModifier(composer, favoritesRowModifier)
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(nodeFactory)
                    } else {
                        composer.useNode()
                    }
                    Updater.set_impl(composer, favoritesRowPolicy, setMeasurePolicy)
                    Updater.set_impl(composer, favoritesRowMap, setLocals)
                    `Anchor$$ExternalSyntheticOutline0`.m(favoritesRowHashCode, composer, setKeyHash, composer, deactivatedAssertion)
                    Updater.set_impl(composer, favoritesRowMaterialized, setModifier)
                    TextKt.Text__4IGK_g(
                        "Favorite Tracks Saved", null, Color.`copy_wmQWz5c$default`(0.62f, white), 0L,
                        null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 390, 0, 131066
                    )
                    // The count is shown through toString, with no grouping or unit.
                    TextKt.Text__4IGK_g(
                        profile.favoritesCount.toString(), null, white, 0L, weight, 0L, null, null,
                        0L, 0, false, 0, 0, null, null, composer, 196992, 0, 131034
                    )
                    composer.end(true)
                    OffsetKt.Spacer(composer, SizeKt.height_3ABfNKs(companion, spacing))
                    val joinedRowModifier = SizeKt.fillMaxWidth(companion, 1.0f)
                    val joinedRowPolicy: RowMeasurePolicy = RowKt.rowMeasurePolicy(spaceBetween, alignTop, composer, 6)
                    val joinedRowHashCode = composer.compositeKeyHashCode.hashCode()
                    val joinedRowMap: PersistentCompositionLocalMap = composer.currentCompositionLocalScope()
                    val joinedRowMaterialized = AbsoluteAlignment.materializeModifier(composer, joinedRowModifier)
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(nodeFactory)
                    } else {
                        composer.useNode()
                    }
                    Updater.set_impl(composer, joinedRowPolicy, setMeasurePolicy)
                    Updater.set_impl(composer, joinedRowMap, setLocals)
                    `Anchor$$ExternalSyntheticOutline0`.m(joinedRowHashCode, composer, setKeyHash, composer, deactivatedAssertion)
                    Updater.set_impl(composer, joinedRowMaterialized, setModifier)
                    // The value after this label is cut with take(10), which returns the whole
                    // string when memberSince is shorter than ten characters.
                    TextKt.Text__4IGK_g(
                        "Joined Tunesly", null, Color.`copy_wmQWz5c$default`(0.62f, white), 0L, null, 0L,
                        null, null, 0L, 0, false, 0, 0, null, null, composer, 390, 0, 131066
                    )
                    // Only the date part (first 10 characters) of the membership timestamp is shown
                    TextKt.Text__4IGK_g(
                        profile.memberSince.take(10), null, white, 0L, weight, 0L, null,
                        null, 0L, 0, false, 0, 0, null, null, composer, 196992, 0, 131034
                    )
                    // These four ends close, in order, the join-date row, the inner card column,
                    // the card Box and the outer column; dropping or reordering one would leave
                    // the composer's node stack unbalanced.
                    composer.end(true)
                    composer.end(true)
                    composer.end(true)
                    composer.end(true)
                } else {
                    // A skipped call leaves the earlier content in place and still returns Unit.
                    composer.skipToGroupEnd()
                }
                return Unit
            }
        }
    }

    /**
     * The profile constructor stores totalHours in the shared amount field, which the listen-time
     * row reads.
     */
    constructor(profile: TuneslyPublicProfile, totalHours: Float) {
        variant = 1
        target = profile
        amount = totalHours
    }
}
