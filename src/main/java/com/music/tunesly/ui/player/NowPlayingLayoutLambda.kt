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
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package com.music.tunesly.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.maybeCachedBoxMeasurePolicy
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.rowMeasurePolicy
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalTypography
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.PersistentCompositionLocalMap
import androidx.compose.runtime.Updater
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.constrain
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.lerp
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.lerp
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import kotlin.math.roundToInt

import com.music.tunesly.data.tuneslycloud.TuneslyPublicProfile
import com.music.tunesly.ui.components.ArtistChipsLambda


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
                val thumbSize = THUMB_SIZE
                // The progress function is called on every measure pass, so each new value is
                // picked up the next time this block measures; it must return a Number.
                val fraction = (progress.invoke() as Number).toFloat()
                // The size comes from lerp given amount, THUMB_SIZE and the fraction, and
                // roundToPx then rounds that dp value to whole pixels.
                val sizePx = with(scope) { lerp(amount.dp, thumbSize, fraction).roundToPx() }
                val constraintsValue = constraints.value
                // A negative size stops here with IllegalArgumentException, before the child is
                // measured.
                if (!(sizePx >= 0 && sizePx >= 0)) {
                    throw IllegalArgumentException("width and height must be >= 0")
                }
                // The fixed sizePx by sizePx constraints are coerced into the incoming ones, so
                // the parent still limits the size: with sizePx 120 and an incoming max width of
                // 100, the child is measured 100 wide, and 120 high if the height allows it.
                val placeable: Placeable = measurable.measure(
                    Constraints(constraintsValue).constrain(
                        Constraints.fixed(sizePx, sizePx)
                    )
                )
                // The reported size comes from the placeable and not from sizePx, so any clamping
                // above is passed on to the parent.
                val width = placeable.width
                val height = placeable.height
                val placement: Placeable.PlacementScope.() -> Unit = { placeable.place(0, 0) }
                // No alignment lines are reported, and placement is built from the measured
                // placeable.
                return scope.layout(width, height, emptyMap(), placement)
            }
            else -> {
                error("variant 1 composes through ProfileCard()")
            }
        }
    }

    /** Variant 1's body: the profile's top artists and its account activity card. */
    @Composable
    @OptIn(InternalComposeApi::class)
    fun ProfileCard() {
                // The composer and changed flags that the three-argument form received.
                // Casts the stored target to the profile that every text and chip below reads
                // from.
                val profile = target as TuneslyPublicProfile
                val composer = currentComposer as ComposerImpl
                val changed = 0
                // When shouldExecute returns false, skipToGroupEnd skips the whole body and the
                // content composed earlier stays.
                if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                    val padding = 16f
                    val companion = Modifier.Companion
                    // The outer column gets 16 units of padding on every side, and the card below
                    // reuses the same value inside.
                    val modifier = companion.padding(padding.dp)
                    val top = Arrangement.Top
                    val start = Alignment.Start
                    // The outer column stacks its children from the top and aligns them to the
                    // start edge.
                    val policy: MeasurePolicy = columnMeasurePolicy(top, start)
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
                    Updater<ComposeUiNode>(composer).set(policy, setMeasurePolicy)
                    val setLocals = ComposeUiNode.SetResolvedCompositionLocals
                    Updater<ComposeUiNode>(composer).set(map, setLocals)
                    val setKeyHash = ComposeUiNode.SetCompositeKeyHash
                    Updater<ComposeUiNode>(composer).set(hashCode, setKeyHash)
                    val setModifier = ComposeUiNode.SetModifier
                    Updater<ComposeUiNode>(composer).set(materialized, setModifier)
                    val local = LocalTypography
                    // The heading style is the theme's titleMedium with its weight set to bold,
                    // and the same copy is rebuilt for the second heading.
                    val titleMedium = (composer.consume(local) as Typography).titleMedium
                    val weight = FontWeight.Bold
                    val style: TextStyle = titleMedium.copy(
                        fontWeight = weight
                    )
                    // White is the base colour for all text here; secondary lines are drawn as
                    // copies of it with lower alpha.
                    val white = Color.White
                    Text(
                        "Top Artists Listened", color = white, style = style
                    )
                    val spacing = 10f
                    // A 10-unit gap separates the heading from the artist content; the same
                    // spacing is used between the card rows.
                    Spacer(companion.height(spacing.dp))
                    // The two branches use different replace-group keys, so switching between an
                    // empty and a non-empty artist list drops one branch's content and composes
                    // the other fresh.
                    if (profile.topArtists.isEmpty()) {
                        composer.startReplaceGroup(-1794256755)
                        val bodySmall = (composer.consume(local) as Typography).bodySmall
                        Text(
                            "Listening history building up...", color = white.copy(alpha = 0.6f), style = bodySmall
                        )
                        // end(false) closes the replace group, not a node, and must run on the
                        // same path as its start.
                        composer.end(false)
                    } else {
                        composer.startReplaceGroup(-1793899170)
                        val fullWidth = companion.fillMaxWidth()
                        val chipSpacing = 8f
                        // Chips wrap onto new lines across the full width, with 8 units between
                        // chips and between lines; each chip's content comes from
                        // ArtistChipsLambda built with the profile.
                        FlowRow(
                            fullWidth, Arrangement.spacedBy(chipSpacing.dp),
                            Arrangement.spacedBy(chipSpacing.dp),
                            content = { ArtistChipsLambda(profile, 16).Chips() }
                        )
                        composer.end(false)
                    }
                    // A 24-unit gap, larger than the others, separates the artists section from
                    // the account section.
                    Spacer(companion.height(24.dp))
                    Text(
                        "Account & Activity", color = white,
                        style = (composer.consume(local) as Typography).titleMedium.copy(fontWeight = weight)
                    )
                    Spacer(companion.height(spacing.dp))
                    val cardBase = companion.fillMaxWidth(
                        1.0f
                    )
                    val cornerRadius = 18f
                    // The clip uses the rounded 18-unit shape, so the gradient, drawn with the
                    // default shape, stays inside the same rounded corners that the border
                    // outlines.
                    val clipped = cardBase.clip(RoundedCornerShape(cornerRadius.dp))
                    // The two gradient stops run from top to bottom in list order: colors[0] at
                    // the top and colors[1] at the bottom.
                    val colors = arrayOfNulls<Color>(2)
                    val topColor = 0x18FFFFFFL
                    colors[0] = Color(topColor)
                    val bottomColor = 0x0AFFFFFFL
                    colors[1] = Color(bottomColor)
                    val cardModifier = clipped.background(Brush.verticalGradient(colors.filterNotNull()))
                        .border(1.dp, Color(0x26FFFFFF), RoundedCornerShape(cornerRadius.dp))
                    // The card is a Box aligned to the top start that does not pass its minimum
                    // constraints on to its content.
                    val boxPolicy: MeasurePolicy = maybeCachedBoxMeasurePolicy(Alignment.TopStart, false)
                    val boxHashCode = composer.compositeKeyHashCode.hashCode()
                    val boxMap: PersistentCompositionLocalMap = composer.currentCompositionLocalScope()
                    val boxMaterialized = AbsoluteAlignment.materializeModifier(composer, cardModifier)
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(nodeFactory)
                    } else {
                        composer.useNode()
                    }
                    Updater<ComposeUiNode>(composer).set(boxPolicy, setMeasurePolicy)
                    Updater<ComposeUiNode>(composer).set(boxMap, setLocals)
                    Updater<ComposeUiNode>(composer).set(boxHashCode, setKeyHash)
                    Updater<ComposeUiNode>(composer).set(boxMaterialized, setModifier)
                    // The card's inner column gets the same 16-unit padding as the outer column.
                    val innerPadding = companion.padding(padding.dp)
                    val columnPolicy: MeasurePolicy = columnMeasurePolicy(top, start)
                    val columnHashCode = composer.compositeKeyHashCode.hashCode()
                    val columnMap: PersistentCompositionLocalMap = composer.currentCompositionLocalScope()
                    val columnMaterialized = AbsoluteAlignment.materializeModifier(composer, innerPadding)
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(nodeFactory)
                    } else {
                        composer.useNode()
                    }
                    Updater<ComposeUiNode>(composer).set(columnPolicy, setMeasurePolicy)
                    Updater<ComposeUiNode>(composer).set(columnMap, setLocals)
                    Updater<ComposeUiNode>(composer).set(columnHashCode, setKeyHash)
                    Updater<ComposeUiNode>(composer).set(columnMaterialized, setModifier)
                    val listenRowModifier = companion.fillMaxWidth()
                    val spaceBetween = Arrangement.SpaceBetween
                    val alignTop = Alignment.Top
                    // SpaceBetween puts the label at the start and the value at the end of each
                    // full-width row; all three rows use this same setup.
                    val listenRowPolicy: MeasurePolicy = rowMeasurePolicy(spaceBetween, alignTop)
                    val listenRowHashCode = composer.compositeKeyHashCode.hashCode()
                    val listenRowMap: PersistentCompositionLocalMap = composer.currentCompositionLocalScope()
                    val listenRowMaterialized = AbsoluteAlignment.materializeModifier(composer, listenRowModifier)
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(nodeFactory)
                    } else {
                        composer.useNode()
                    }
                    Updater<ComposeUiNode>(composer).set(listenRowPolicy, setMeasurePolicy)
                    Updater<ComposeUiNode>(composer).set(listenRowMap, setLocals)
                    Updater<ComposeUiNode>(composer).set(listenRowHashCode, setKeyHash)
                    Updater<ComposeUiNode>(composer).set(listenRowMaterialized, setModifier)
                    // Labels use white at 62% alpha and values use full white in bold, so in each
                    // row the value stands out from its label.
                    Text(
                        "Total Listen Time", color = white.copy(alpha = 0.62f)
                    )
                    // Formats to one decimal place, so an amount of 12.345 shows as "12.3 hours";
                    // String.format uses the default locale, so the decimal separator can be a
                    // comma.
                    Text(
                        String.format("%.1f hours", amount), color = white, fontWeight = weight
                    )
                    // Closes the listen-time row node, which must happen before the spacer so the
                    // spacer lands in the card column.
                    composer.end(true)
                    Spacer(companion.height(spacing.dp))
                    val favoritesRowModifier = companion.fillMaxWidth()
                    val favoritesRowPolicy: MeasurePolicy = rowMeasurePolicy(spaceBetween, alignTop)
                    val favoritesRowHashCode = composer.compositeKeyHashCode.hashCode()
                    val favoritesRowMap: PersistentCompositionLocalMap = composer.currentCompositionLocalScope()
                    val favoritesRowMaterialized = AbsoluteAlignment.materializeModifier(composer, favoritesRowModifier)
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(nodeFactory)
                    } else {
                        composer.useNode()
                    }
                    Updater<ComposeUiNode>(composer).set(favoritesRowPolicy, setMeasurePolicy)
                    Updater<ComposeUiNode>(composer).set(favoritesRowMap, setLocals)
                    Updater<ComposeUiNode>(composer).set(favoritesRowHashCode, setKeyHash)
                    Updater<ComposeUiNode>(composer).set(favoritesRowMaterialized, setModifier)
                    Text(
                        "Favorite Tracks Saved", color = white.copy(alpha = 0.62f)
                    )
                    // The count is shown through toString, with no grouping or unit.
                    Text(
                        profile.favoritesCount.toString(), color = white, fontWeight = weight
                    )
                    composer.end(true)
                    Spacer(companion.height(spacing.dp))
                    val joinedRowModifier = companion.fillMaxWidth()
                    val joinedRowPolicy: MeasurePolicy = rowMeasurePolicy(spaceBetween, alignTop)
                    val joinedRowHashCode = composer.compositeKeyHashCode.hashCode()
                    val joinedRowMap: PersistentCompositionLocalMap = composer.currentCompositionLocalScope()
                    val joinedRowMaterialized = AbsoluteAlignment.materializeModifier(composer, joinedRowModifier)
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(nodeFactory)
                    } else {
                        composer.useNode()
                    }
                    Updater<ComposeUiNode>(composer).set(joinedRowPolicy, setMeasurePolicy)
                    Updater<ComposeUiNode>(composer).set(joinedRowMap, setLocals)
                    Updater<ComposeUiNode>(composer).set(joinedRowHashCode, setKeyHash)
                    Updater<ComposeUiNode>(composer).set(joinedRowMaterialized, setModifier)
                    // The value after this label is cut with take(10), which returns the whole
                    // string when memberSince is shorter than ten characters.
                    Text(
                        "Joined Tunesly", color = white.copy(alpha = 0.62f)
                    )
                    // Only the date part (first 10 characters) of the membership timestamp is shown
                    Text(
                        profile.memberSince.take(10), color = white, fontWeight = weight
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

/*
 * Measures and places the now-playing artwork card, blending its own card rectangle, a banner
 * strip and the mini player's art in the dock. It turns the dock's on-screen art into this box's
 * coordinates. It records the offset, ride share, mini art and final stage on the shared
 * DockFrame. It then measures the child at exactly the stage's size and passes placement to
 * NowPlayingPlaceLambda. These frame fields are written during measure, so readers see the values
 * from the latest measure pass.
 */
internal class NowPlayingArtworkCardLayoutLambda(
    private val frame: DockFrame,
    private val dock: PlayerDock?,
    private val isDocked: () -> Any?,
    private val artInsetX: Int,
    private val artInsetY: Int,
    private val density: Density,
    private val fraction: () -> Any?,
    private val artHeight: Float,
    private val boxScope: BoxWithConstraintsScope,
    private val titleHeight: Float,
    private val shareState: State<*>,
    private val thumbState: MutableState<Dp>,
    private val sizeState: MutableState<IntSize>,
    private val progress: () -> Any?,
    private val innerWidth: Int
) : (Any?, Any?, Any?) -> Any? {
    override fun invoke(target: Any?, target2: Any?, target3: Any?): Any? {
        val measureScope = target as MeasureScope
        val measurable = target2 as Measurable
        val constraints = target3 as Constraints
        // This stays null unless the screen is docked and the mini art, anchor and dock offset are
        // all known. When it is null, no dock target is used below and frame.ride keeps its old
        // value.
        var miniArtInBox: Rect? = null
        if (dock != null && isDocked.invoke() as Boolean) {
            val miniArt: Rect? = dock.miniArtOnScreen()
            if (miniArt != null) {
                val anchor = frame.anchor
                if (anchor != null) {
                    val anchorPacked = anchor.packedValue
                    val dockOffset = dock.offset()
                    if (dockOffset != null) {
                        // frame.offset is stored before translate uses it, so the y shift and the
                        // later ride share both use the same value.
                        frame.offset = dockOffset.toInt()
                        // Subtracting the anchor (x from the high 32 bits and y from the low 32
                        // bits of its packed value), the dock offset and the insets moves the mini
                        // art from screen coordinates into this box's coordinates.
                        miniArtInBox = miniArt.translate(
                            -(Float.fromBits((anchorPacked shr 32).toInt()) + artInsetX),
                            -(Float.fromBits((anchorPacked and 4294967295L).toInt()) + frame.offset - artInsetY)
                        )
                    }
                }
            }
        }
        var cardBounds = cardRect(density, artHeight, fraction, boxScope, titleHeight)
        val share = bannerShare(shareState, thumbState, sizeState, progress)
        // A nonzero banner share pulls the card toward a strip that is as wide as sizeState and as
        // tall as thumbState. As fraction goes to 1, that strip itself shrinks toward a THUMB_SIZE
        // square at the origin.
        if (share != 0.0f) {
            // With a sizeState width of 400 and an innerWidth of 360, the strip starts at -20, so
            // it overhangs both sides equally.
            val stripLeft = -(sizeState.value.width - innerWidth) / 2.0f
            val stripTop = artInsetY.toFloat()

            val stripWidth = sizeState.value.width.toFloat()
            val stripHeight = with(density) { thumbState.value.roundToPx() }.toFloat()
            val artRect = Rect(Offset(stripLeft, stripTop), Size(stripWidth, stripHeight))

            val thumbPx = with(density) { THUMB_SIZE.roundToPx() }.toFloat()
            val artImageRect = Rect(Offset.Zero, Size(thumbPx, thumbPx))
            cardBounds = lerp(
                cardBounds,
                lerp(artRect, artImageRect, (fraction.invoke() as Number).toFloat()),
                share
            )
        }
        // Share of the sheet travel the mini art has already covered.
        if (miniArtInBox != null) {
            val rideSpan = dock?.sheetTravel
            val ride = if (rideSpan == null) {
                0f
            } else if (rideSpan <= 0.0f) {
                0.0f
            } else {
                // With rideSpan 200, mini top 500, offset 0 and card top 300, the share is (500 +
                // 0 - 300) / 200 = 1. A null or non-positive span gives 0, which avoids dividing
                // by zero.
                val cardTop = cardBounds.top
                val miniTop = miniArtInBox.top
                (((miniTop + frame.offset) - cardTop) / rideSpan).coerceIn(0.0f, 1.0f)
            }
            frame.ride = ride
        }
        // towardsDock combines the card bounds, progress and the optional mini art into the final
        // stage rectangle, which is stored on frame right after.
        val stage = towardsDock(frame, progress, cardBounds, miniArtInBox)
        frame.miniInBox = miniArtInBox
        frame.sleeve = stage
        val width = stage.right - stage.left
        val widthPx = width.roundToInt()
        val height = stage.bottom - stage.top
        val heightPx = height.roundToInt()
        // Fixed constraints force the child to the stage size rounded to whole pixels. The layout
        // itself reports a size of 0 by 0, so it takes no space and the place block positions the
        // child.
        val placeable = measurable.measure(Constraints.fixed(widthPx, heightPx))
        return measureScope.layout(0, 0, emptyMap()) {
            NowPlayingPlaceLambda(stage, frame, artInsetX, artInsetY, placeable).invoke(this)
            Unit
        }
    }
}
