/*
 * Draws a category details header that shrinks from a tall expanded layout into a 56dp toolbar as
 * the caller-supplied offsetPx grows. Each composition measures the title, description and
 * optional messages with a TextMeasurer and stacks them into pixel positions. From that stack it
 * derives the collapse distance, which it reports through onHeightChanged. The clamped offset
 * feeds CategoryHeaderMotion, whose progress values move and scale the logo, the title and the
 * action buttons; the description and messages scroll with the offset and fade under the toolbar
 * through HeaderFadingText. The REPLACE action opens CategoryReplacementMenu, a popup placed using
 * the toolbar bottom captured during layout, and an upward drag on the header calls onCollapse.
 */
package org.elderel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import org.elderel.app.categories.CategoryHeaderMotion
import org.elderel.app.categories.CategoryHeaderPoint
import org.elderel.app.data.FeedLanguage
import org.elderel.app.data.NewsCategory
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Shared by the label measurement in CategoryDetailsHeader and the label Text in
 * MorphingCategoryAction, so measured widths match the drawn labels; changing it changes both.
 */
private val CategoryActionTextStyle = TextStyle(
    fontSize = 14.sp,
    fontWeight = FontWeight.Medium,
)

/**
 * offsetPx is clamped to 0..collapse distance, and isActive false disables the back button,
 * actions and drag, and closes the replacement menu. The caller must read the distance reported by
 * onHeightChanged to know how far offsetPx can usefully go.
 */
@Composable
fun CategoryDetailsHeader(
    category: NewsCategory,
    language: FeedLanguage,
    offsetPx: Float,
    actions: List<CategoryDetailsAction>,
    information: String?,
    error: String?,
    replacementCategories: List<NewsCategory>,
    onAction: (CategoryDetailsActionKind) -> Unit,
    onReplace: (String) -> Unit,
    onBack: () -> Unit,
    onHeightChanged: (Float) -> Unit,
    onCollapse: () -> Unit,
    modifier: Modifier = Modifier,
    isActive: Boolean = true,
) {
    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()
    val reducedMotion = rememberReducedMotion()
    val currentOnCollapse by rememberUpdatedState(onCollapse)
    // Keyed on category.id so that switching to another category always starts with the menu
    // closed.
    var isReplacementMenuVisible by remember(category.id) { mutableStateOf(false) }
    // Window Y of the collapsed toolbar's bottom edge, written during layout and read by
    // CategoryReplacementMenu; it is 0 until the first layout pass.
    var headerBottomInWindow by remember { mutableIntStateOf(0) }
    val isRussian = language == FeedLanguage.RU
    val collapsedHeightPx = with(density) { 56.dp.toPx() }
    val collapsedCenterY = collapsedHeightPx / 2f
    // Passed to every motion call as the distance over which horizontal movement happens, and used
    // as the fade length under the toolbar.
    val transitionDistancePx = with(density) { 48.dp.toPx() }
    // Used both to measure the information message and to draw it, so the measured height matches
    // the rendered one.
    val italicTextStyle = TextStyle(fontSize = 14.sp, fontStyle = FontStyle.Italic)
    val textStyle = MaterialTheme.typography.bodyMedium
    val primaryTextColor = Color.Black.copy(alpha = .9f)

    // Closes an open menu as soon as the header stops being active, so no popup outlives the
    // active state.
    LaunchedEffect(isActive) {
        if (!isActive) isReplacementMenuVisible = false
    }
    // Closes the menu when there is no enabled REPLACE action or nothing to replace with, since an
    // open menu would then be empty or unreachable.
    LaunchedEffect(actions, replacementCategories) {
        if (actions.none { it.kind == CategoryDetailsActionKind.REPLACE && it.enabled } || replacementCategories.isEmpty()) {
            isReplacementMenuVisible = false
        }
    }

    BoxWithConstraints(modifier.fillMaxWidth()) {
        val widthPx = constraints.maxWidth.toFloat()
        // Text is laid out 64dp narrower than the header and never below 1dp, which keeps
        // Constraints maxWidth positive on very narrow containers.
        val textWidthPx = with(density) {
            (maxWidth - 64.dp).coerceAtLeast(1.dp).roundToPx()
        }

    // Both measurements must use the same style and width as the drawn Text and HeaderFadingText,
    // or the computed stack positions drift from what is rendered.
    val titleResult = textMeasurer.measure(
        text = category.name,
        style = ArticleTitleStyle,
        constraints = Constraints(maxWidth = textWidthPx),
    )
    val descriptionResult = textMeasurer.measure(
        text = category.description,
        style = ArticleBodyStyle,
        constraints = Constraints(maxWidth = textWidthPx),
    )
    // Measured heights of the optional messages; a null message contributes 0 and is skipped by
    // the stacking below.
    val messageHeight = information?.let {
        textMeasurer.measure(it, italicTextStyle, constraints = Constraints(maxWidth = textWidthPx))
            .size.height.toFloat()
    } ?: 0f
    val errorHeight = error?.let {
        textMeasurer.measure(it, textStyle, constraints = Constraints(maxWidth = textWidthPx))
            .size.height.toFloat()
    } ?: 0f

    val logoSizePx = with(density) { 80.dp.toPx() }
    // Logo top sits at 44dp, so its expanded center is at 84dp.
    val expandedLogoCenterY = with(density) { 44.dp.toPx() } + logoSizePx / 2f
    val expandedTitleTop = with(density) { 140.dp.toPx() }
    // Worked stack at density 1 with a 30px title and 40px description: title center 155,
    // description top 176, actions top 232, actions center 256, actions bottom 280.
    val expandedTitleCenterY = titleResult.size.height / 2f + expandedTitleTop
    val descriptionTop = expandedTitleTop +
        titleResult.size.height +
        with(density) { 6.dp.toPx() }
    val actionsTop = descriptionResult.size.height +
        descriptionTop +
        with(density) { 16.dp.toPx() }
    val actionsHeightPx = with(density) { 48.dp.toPx() }
    val actionsCenterY = actionsTop + actionsHeightPx / 2f
    val actionsBottom = actionsHeightPx + actionsTop
    val messageTop = actionsBottom + with(density) { 24.dp.toPx() }
    // The error goes 16dp below the information message when one is shown, otherwise 16dp below
    // the actions row.
    val errorTop = if (information != null) {
        messageTop + messageHeight + with(density) { 16.dp.toPx() }
    } else {
        actionsBottom + with(density) { 16.dp.toPx() }
    }
    // This is the expanded height plus 16dp bottom padding minus the collapsed height, so it is
    // the collapsible amount, not the full height. With the example above and no messages: 280 +
    // 16 - 56 = 240.
    val expandedHeightPx = (if (error != null) {
        errorTop + errorHeight
    } else if (information != null) {
        with(density) { 8.dp.toPx() } + (messageTop + messageHeight)
    } else {
        actionsBottom
    }) + with(density) { 16.dp.toPx() } - collapsedHeightPx
    // Rounded and kept at least 1px so the offset range below is never empty, even when content is
    // shorter than the toolbar.
    val collapseDistance = max(expandedHeightPx.roundToInt(), 1).toFloat()
    // Negative overscroll counts as 0 and scrolling past the distance counts as fully collapsed.
    val clampedCollapseOffset = offsetPx.coerceIn(0f, collapseDistance)
    // With reduced motion the header only snaps between fully expanded and fully collapsed.
    val effectiveCollapseOffset = if (reducedMotion) {
        if (clampedCollapseOffset >= collapseDistance) collapseDistance else 0f
    } else {
        clampedCollapseOffset
    }
    val motion = CategoryHeaderMotion(effectiveCollapseOffset, collapseDistance)
    // Uses the clamped offset, not the snapped one, so the box still shrinks with scrolling under
    // reduced motion. Example: distance 240, offset 100 gives 56 + 240 - 100 = 196px.
    val toolbarHeightPx = collapsedHeightPx + collapseDistance - clampedCollapseOffset
    // Fires again only when the distance changes, for example when text wraps differently or a
    // message appears.
    LaunchedEffect(collapseDistance) { onHeightChanged(collapseDistance) }

    // The collapsed title gets at most 180dp, leaving on each side the larger of 104dp and the
    // actions strip (44dp per action plus 16dp). Example at density 1 with width 360 and three
    // actions: 148 beats 104, 360 - 296 = 64, so the limit is 64px.
    val collapsedTitleMaxWidth = min(
        with(density) { 180.dp.toPx() },
        widthPx - max(
            with(density) { 104.dp.toPx() },
            with(density) { (actions.size * 44 + 16).dp.toPx() },
        ) * 2f,
    ).coerceAtLeast(1f)
    // Width the title occupies once scaled to its collapsed scale, capped by the slot computed
    // above.
    val collapsedTitleWidth = min(titleResult.size.width * .7083333f, collapsedTitleMaxWidth)
    val titleVerticalProgress = motion.verticalProgress(expandedTitleCenterY, collapsedCenterY)
    // Example: a natural width of 300 and a collapsed width of 64 give a layout width of 64 /
    // 0.7083333 ≈ 90.4 at full horizontal progress, which scales back down to 64.
    val titleHorizontalProgress =
        motion.horizontalProgress(expandedTitleCenterY, collapsedCenterY, transitionDistancePx)
    // Layout width before the collapse scale is applied, so the scaled title fits the collapsed slot.
    val titleLayoutWidth = titleResult.size.width +
        (collapsedTitleWidth / .7083333f - titleResult.size.width) * titleHorizontalProgress
    // Wrapping is free until the title finishes its vertical travel, then it is limited to one
    // ellipsized line. The overlay measurement uses the same width and line limit as the drawn
    // Text, so its height centers the title correctly.
    val overlayTitleMaxLines = if (titleVerticalProgress >= 1f) 1 else Int.MAX_VALUE
    val overlayTitleResult = textMeasurer.measure(
        text = category.name,
        style = ArticleTitleStyle,
        maxLines = overlayTitleMaxLines,
        constraints = Constraints(maxWidth = titleLayoutWidth.roundToInt().coerceAtLeast(1)),
    )

    val centerX = widthPx / 2f
    val titlePosition = motion.position(
        CategoryHeaderPoint(centerX, expandedTitleCenterY),
        CategoryHeaderPoint(centerX, collapsedCenterY),
        transitionDistancePx,
    )
    val logoVerticalProgress = motion.verticalProgress(expandedLogoCenterY, collapsedCenterY)
    // The collapsed logo center sits left of the centered title by half of 40dp plus the collapsed
    // title width, then 4dp more.
    val collapsedLogoX = centerX -
        (with(density) { 40.dp.toPx() } + collapsedTitleWidth) / 2f -
        with(density) { 4.dp.toPx() }
    // Gap between the expanded logo center and the point where the fully scaled logo (80dp × 0.4 =
    // 32dp) would touch the scaled title, less 8dp and at least 1px. At density 1 with a 30px
    // title: 155 - 84 - 26.6 - 8 ≈ 36.4, so the logo moves sideways over 36.4 instead of 48.
    val logoTravelDistance = (
        expandedTitleCenterY - expandedLogoCenterY -
            (with(density) { 32.dp.toPx() } + titleResult.size.height * .7083333f) / 2f -
            with(density) { 8.dp.toPx() }
        ).coerceAtLeast(1f)
    val logoPosition = motion.position(
        CategoryHeaderPoint(centerX, expandedLogoCenterY),
        CategoryHeaderPoint(collapsedLogoX, collapsedCenterY),
        min(transitionDistancePx, logoTravelDistance),
    )

    val actionsProgress = motion.horizontalProgress(actionsCenterY, collapsedCenterY, transitionDistancePx)
    val labelProgress = motion.actionLabelProgress(
        expandedTitleCenterY - collapsedCenterY,
        actionsTop,
        collapsedHeightPx,
    )
    // Labels depend on language only through isRussian; every other language gets the English
    // text.
    val labels = actions.map { it.kind.label(isRussian) }
    val labelNaturalWidths = labels.map { label ->
        textMeasurer.measure(label, CategoryActionTextStyle).size.width.toFloat()
    }
    val actionGap = with(density) { 10.dp.toPx() }
    // Each action reserves 58dp of non-label space plus gaps between actions. Example at density
    // 1: three actions give 174 + 20 = 194, leaving 360 - 32 - 194 = 134px for labels.
    val actionChromeWidth = with(density) { (actions.size * 58).dp.toPx() } +
        (actions.size - 1).coerceAtLeast(0) * actionGap
    val availableLabelWidth = (
        widthPx -
            with(density) { 32.dp.toPx() } -
            actionChromeWidth
        ).coerceAtLeast(0f)
    // The sum is kept at least 1 so that no actions or empty labels cannot divide by zero. Labels
    // shrink uniformly and never grow; 230px of natural labels into 134px gives a scale near 0.58.
    val labelScale = (availableLabelWidth / labelNaturalWidths.sum().coerceAtLeast(1f)).coerceAtMost(1f)
    val labelWidths = labelNaturalWidths.map { it * labelScale }
    // The icon part interpolates from 52dp (20 + 32) at progress 0 to 23dp at progress 1, and the
    // label plus a 6dp spacer shrinks away with labelProgress. The 44dp floor makes collapsed
    // actions square touch targets.
    val actionWidths = labelWidths.map { labelWidth ->
        max(
            with(density) { 44.dp.toPx() },
            with(density) { (20f + 3f * actionsProgress + (1f - actionsProgress) * 32f).dp.toPx() } +
                (labelWidth + with(density) { 6.dp.toPx() }) * (1f - labelProgress),
        )
    }
    // Height eases from 48dp to 44dp as actions move into the toolbar.
    val actionHeightPx = with(density) { (48f - 4f * actionsProgress).dp.toPx() }
    // Total expanded row width, used to center the row horizontally.
    val expandedActionsWidth = actionWidths.sum() +
        (actions.size - 1).coerceAtLeast(0) * actionGap

    // Height tracks the clamped offset and clipToBounds hides anything that has scrolled above the
    // box. The gradient stays opaque at the top and fades to transparent at the bottom edge.
    val toolbarAreaModifier = Modifier
        .fillMaxWidth()
        .height(with(density) { toolbarHeightPx.toDp() })
        .clipToBounds()
        .background(
            Brush.verticalGradient(
                listOf(
                    Color(0xFFFBF9FA),
                    Color(0xFFFBF9FA),
                    Color(0xFFFBF9FA).copy(alpha = 0f),
                )
            )
        )
        .onGloballyPositioned { coordinates ->
            headerBottomInWindow = (coordinates.positionInWindow().y + collapsedHeightPx).roundToInt()
        }
        .pointerInput(isActive, clampedCollapseOffset >= collapseDistance) {
            // Keyed on isActive and the fully collapsed flag so the detector restarts when either
            // changes; returning early installs no drag handling at all.
            if (!isActive || clampedCollapseOffset >= collapseDistance) return@pointerInput
            // Only upward movement is consumed and reported, so downward drags still reach parent
            // scroll handling. Every upward drag event calls the callback, so it may fire several
            // times in one gesture.
            detectVerticalDragGestures { change, dragAmount ->
                if (dragAmount < 0f) {
                    change.consume()
                    // Read through rememberUpdatedState so a new onCollapse is used without
                    // restarting the gesture coroutine.
                    currentOnCollapse()
                }
            }
        }
        .semantics {
            // Announces the collapse state from motion progress, with anything strictly between 0
            // and 1 reported as transitioning.
            stateDescription = when {
                motion.progress <= 0f -> "expanded"
                motion.progress >= 1f -> "collapsed"
                else -> "transitioning"
            }
        }
        .testTag("categories.details.header")

    // Children draw in declaration order: fading texts first, then the logo, title and actions,
    // with the back button on top.
    Box(modifier = toolbarAreaModifier) {
        // Scrolls with the clamped offset rather than the snapped one, so body text keeps moving
        // under reduced motion.
        HeaderFadingText(
            text = category.description,
            style = ArticleBodyStyle,
            color = primaryTextColor,
            top = descriptionTop - clampedCollapseOffset,
            navigationBottom = collapsedHeightPx,
            fadeDistance = transitionDistancePx,
            widthPx = textWidthPx,
            tag = "categories.details.description",
        )
        if (information != null) {
            HeaderFadingText(
                text = information,
                style = italicTextStyle,
                color = Color.Black.copy(alpha = .6f),
                top = messageTop - clampedCollapseOffset,
                navigationBottom = collapsedHeightPx,
                fadeDistance = transitionDistancePx,
                widthPx = textWidthPx,
                tag = "categories.details.limitMessage",
            )
        }
        if (error != null) {
            HeaderFadingText(
                text = error,
                style = textStyle,
                color = Color.Black.copy(alpha = .6f),
                top = errorTop - clampedCollapseOffset,
                navigationBottom = collapsedHeightPx,
                fadeDistance = transitionDistancePx,
                widthPx = textWidthPx,
                tag = "categories.details.error",
            )
        }
        // Offset places the card so its center lands on logoPosition. wrapContentSize with
        // unbounded = true lets the 80dp card ignore the parent constraints, and its semantics are
        // cleared so only the title is announced.
        CategoryCard(
            category,
            true,
            Modifier
                .offset {
                    IntOffset(
                        (logoPosition.x - logoSizePx / 2f).roundToInt(),
                        (logoPosition.y - logoSizePx / 2f).roundToInt(),
                    )
                }
                .wrapContentSize(Alignment.TopStart, unbounded = true)
                .requiredSize(80.dp)
                .graphicsLayer {
                    // Scale runs from 1 to 0.4 around the card center; at vertical progress 0.5 it
                    // is 0.7.
                    scaleX = 1f - logoVerticalProgress * .6f
                    scaleY = scaleX
                }
                .clearAndSetSemantics {},
            true,
            true,
            80.dp,
        )
        // Width and horizontal offset both use titleLayoutWidth, so the text box is centered on
        // titlePosition.x. The vertical offset uses the overlay measurement's height for the same
        // reason.
        Text(
            text = category.name,
            modifier = Modifier
                .offset {
                    IntOffset(
                        (titlePosition.x - titleLayoutWidth / 2f)
                            .roundToInt(),
                        (titlePosition.y - overlayTitleResult.size.height / 2f)
                            .roundToInt(),
                    )
                }
                .width(with(density) { titleLayoutWidth.toDp() })
                .graphicsLayer {
                    // Scales from 1 at progress 0 to 0.7083333 at progress 1. Scaling happens
                    // around the layer center, so the title stays centered on titlePosition.
                    scaleX = 1f + (.7083333f - 1f) * titleVerticalProgress
                    scaleY = scaleX
                }
                .semantics { heading() }
                .testTag("categories.details.title"),
            color = primaryTextColor,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = overlayTitleMaxLines,
            style = ArticleTitleStyle,
        )

        // Running left edge of each action inside the centered expanded row.
        var actionLeft = 0f
        actions.forEachIndexed { index, action ->
            val actionWidth = actionWidths[index]
            // Collapsed actions fill right-aligned 44dp slots with a 16dp margin, and the first
            // action is leftmost. With three actions, index 0 centers at width - 126dp and index 2
            // at width - 38dp.
            val collapsedActionX = widthPx -
                with(density) { (16f + (actions.size - index - 0.5f) * 44f).dp.toPx() }
            val actionPosition = motion.position(
                CategoryHeaderPoint(
                    (widthPx - expandedActionsWidth) / 2f + actionLeft + actionWidth / 2f,
                    actionsCenterY,
                ),
                CategoryHeaderPoint(collapsedActionX, collapsedCenterY),
                transitionDistancePx,
            )
            // Disabled actions fade out while collapsing; enabled ones stay visible in the toolbar.
            val actionOpacity = if (!action.enabled && actionsProgress < 1f) {
                1f - labelProgress
            } else if (!action.enabled) {
                0f
            } else {
                1f
            }
            // Sized to the interpolated action size and offset so its center sits on
            // actionPosition.
            Box(
                modifier = Modifier
                    .offset {
                        IntOffset(
                            (actionPosition.x - actionWidth / 2f).roundToInt(),
                            (actionPosition.y - actionHeightPx / 2f).roundToInt(),
                        )
                    }
                    .size(
                        with(density) { actionWidth.toDp() },
                        with(density) { actionHeightPx.toDp() },
                    ),
            ) {
                // A fully transparent action is not composed, so it cannot be clicked or reached
                // by accessibility.
                if (actionOpacity > 0f) {
                    MorphingCategoryAction(
                        action = action,
                        label = labels[index],
                        labelWidth = labelWidths[index],
                        progress = actionsProgress,
                        labelProgress = labelProgress,
                        opacity = actionOpacity,
                        enabled = isActive && action.enabled && !isReplacementMenuVisible,
                        modifier = Modifier.fillMaxSize(),
                        onClick = {
                            if (action.kind == CategoryDetailsActionKind.REPLACE) {
                                // REPLACE opens the menu instead of reporting the action. While
                                // the menu is open, every action is disabled through the enabled
                                // flag above.
                                isReplacementMenuVisible = true
                            } else onAction(action.kind)
                        },
                    )
                }
                // Composed inside the REPLACE action's box, so that box becomes the popup anchor
                // the position provider reads.
                if (action.kind == CategoryDetailsActionKind.REPLACE && isReplacementMenuVisible) {
                    CategoryReplacementMenu(
                        categories = replacementCategories,
                        toolbarBottomInWindow = headerBottomInWindow,
                        onDismiss = { isReplacementMenuVisible = false },
                        onSelect = { id ->
                            isReplacementMenuVisible = false
                            onReplace(id)
                        },
                    )
                }
            }
            // Advances past this action and one gap, matching the gap count used in
            // expandedActionsWidth.
            actionLeft += actionWidth + actionGap
        }
        // Fixed at the top-left; 4dp + 48dp + 4dp fills the 56dp collapsed toolbar, so it stays
        // vertically centered there.
        IconButton(
            onClick = onBack,
            modifier = Modifier
                .offset(x = 8.dp, y = 4.dp)
                .size(48.dp)
                .testTag("categories.details.back"),
            enabled = isActive,
        ) {
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = if (isRussian) "Назад" else "Back",
                tint = primaryTextColor,
            )
        }
    }
    }
}

/**
 * Draws one centered block of text at a given top inside the header box. Its part above
 * navigationBottom becomes invisible through a gradient mask, and accessibility drops the text
 * once it lies wholly above that line.
 */
@Composable
private fun BoxScope.HeaderFadingText(
    text: String,
    style: TextStyle,
    color: Color,
    top: Float,
    navigationBottom: Float,
    fadeDistance: Float,
    widthPx: Int,
    tag: String,
) {
    val density = LocalDensity.current
    // Reset when the text, style or width changes; it is 0 until the first layout, so the hide
    // check below then depends on top alone.
    var measuredHeight by remember(style, text, widthPx) { mutableIntStateOf(0) }
    val widthDp = with(density) { widthPx.toDp() }
    Text(
        text = text,
        modifier = Modifier
            .align(Alignment.TopCenter)
            .offset { IntOffset(0, top.roundToInt()) }
            .width(widthDp)
            .onGloballyPositioned { measuredHeight = it.size.height }
            .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
            .drawWithContent {
                // The DstIn mask works only on this text because the layer above is composited
                // offscreen. Gradient coordinates are local: with top 20, toolbar bottom 56 and
                // fade 48, rows above 36 vanish and rows from 84 down are fully drawn.
                drawContent()
                // Fade the text out where it slides under the collapsed toolbar.
                drawRect(
                    brush = Brush.verticalGradient(
                        listOf(Color.Transparent, Color.Black),
                        startY = navigationBottom - top,
                        endY = navigationBottom + fadeDistance - top,
                    ),
                    blendMode = BlendMode.DstIn,
                )
            }
            .semantics {
                // Hidden once the text's bottom is at or above the toolbar bottom, which is where
                // the mask has made it fully transparent.
                if (top + measuredHeight <= navigationBottom) hideFromAccessibility()
            }
            .testTag(tag),
        textAlign = TextAlign.Center,
        color = color,
        style = style,
    )
}

/**
 * Draws one action as a pill that morphs into a round icon button. progress drives background,
 * border and icon size, labelProgress shrinks and fades the label, and opacity fades the whole
 * control. enabled gates clicks separately from action.enabled, which only affects colors.
 */
@Composable
private fun MorphingCategoryAction(
    action: CategoryDetailsAction,
    label: String,
    labelWidth: Float,
    progress: Float,
    labelProgress: Float,
    opacity: Float,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val density = LocalDensity.current
    // Icon and spinner color per action kind; disabled actions use a grey tint for the icon
    // instead.
    val color = when (action.kind) {
        CategoryDetailsActionKind.ADD -> Color(0xFF43A100)
        CategoryDetailsActionKind.REMOVE -> Color(0xFFA10003)
        CategoryDetailsActionKind.REPLACE -> Color(0xFF6900A1)
    }
    // Enabled backgrounds fade from 0.75 alpha to 0 as the action collapses, and disabled ones
    // fade from 1 to 0.
    val actionBackgroundAlpha = if (action.enabled) {
        (1f - progress) * .75f
    } else {
        1f - progress
    }
    Box(
        modifier = modifier
            .graphicsLayer { alpha = opacity }
            .clip(CircleShape)
            .background(
                (if (action.enabled) Color.White else Color(0xFFF5F5F5)).copy(alpha = actionBackgroundAlpha)
            )
            .border(1.dp, Color.Black.copy(alpha = (1f - progress) * .08f), CircleShape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .semantics { contentDescription = label }
            .testTag("categories.details." + action.kind.name.lowercase()),
        contentAlignment = Alignment.Center,
    ) {
        // Inner semantics are cleared because the outer box already announces the label, so the
        // text is not read twice.
        Row(
            modifier = Modifier.clearAndSetSemantics {},
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A spinner replaces the icon while the action is loading; the label stays visible.
            if (action.loading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = color,
                    strokeWidth = 2.dp,
                )
            } else {
                // The compact icon is chosen as soon as progress is above 0, which only changes
                // the REMOVE glyph. Icon size grows from 20dp to 23dp.
                Icon(
                    action.kind.icon(progress > 0f),
                    contentDescription = null,
                    modifier = Modifier.size((20f + 3f * progress).dp),
                    tint = if (action.enabled) color else Color.Black.copy(alpha = .4f),
                )
            }
            // The spacer and the clip box both shrink to zero with labelProgress.
            Spacer(Modifier.width((6f * (1f - labelProgress)).dp))
            Box(
                modifier = Modifier
                    .width(with(density) { (labelWidth * (1f - labelProgress)).toDp() })
                    .clipToBounds(),
            ) {
                // requiredWidth keeps the label at full width inside the shrinking box, so it is
                // clipped rather than rewrapped or re-ellipsized as it collapses.
                Text(
                    text = label,
                    modifier = Modifier
                        .requiredWidth(with(density) { labelWidth.toDp() })
                        .graphicsLayer { alpha = 1f - labelProgress },
                    color = Color.Black.copy(alpha = if (action.enabled) .9f else .4f),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = CategoryActionTextStyle,
                )
            }
        }
    }
}

/**
 * Shows the replacement categories in a focusable popup placed below the toolbar and against the
 * anchor's trailing edge. Selecting an item reports its id, and dismissing reports nothing.
 */
@Composable
private fun CategoryReplacementMenu(
    categories: List<NewsCategory>,
    toolbarBottomInWindow: Int,
    onDismiss: () -> Unit,
    onSelect: (String) -> Unit,
) {
    val density = LocalDensity.current
    val windowInfo = LocalWindowInfo.current
    // Space from the toolbar bottom to the window bottom, minus 16dp and never below 48dp. Example
    // at density 2: window 2000px and toolbar bottom 300px give 1668px, or 834dp, before the 320dp
    // cap below applies.
    val maxHeight = with(density) {
        (windowInfo.containerSize.height.toFloat() - toolbarBottomInWindow - 16.dp.toPx())
            .coerceAtLeast(48.dp.toPx())
            .toDp()
    }
    val marginPx = with(density) { 8.dp.roundToPx() }
    // Recreated whenever the toolbar bottom or margin changes, so placement always uses the latest
    // layout.
    val provider = remember(toolbarBottomInWindow, marginPx) {
        object : PopupPositionProvider {
            override fun calculatePosition(
                anchorBounds: IntRect,
                windowSize: IntSize,
                layoutDirection: LayoutDirection,
                popupContentSize: IntSize,
            ): IntOffset {
                // In LTR the popup's right edge lines up with the anchor's right edge; in RTL the
                // left edges line up.
                val horizontalPosition = if (layoutDirection == LayoutDirection.Ltr) {
                    anchorBounds.right - popupContentSize.width
                } else {
                    anchorBounds.left
                }
                // Keep the menu below the toolbar, even when it does not fit above the window bottom.
                val topPosition = max(anchorBounds.bottom + marginPx, toolbarBottomInWindow)
                    .coerceAtMost(windowSize.height - popupContentSize.height - marginPx)
                    .coerceAtLeast(toolbarBottomInWindow)
                // The upper bound is kept at least marginPx so the range stays valid when the
                // popup is wider than the window. Example: window 400, popup 300, margin 16 gives
                // x in 16..84.
                return IntOffset(
                    x = horizontalPosition.coerceIn(
                        marginPx,
                        max(marginPx, windowSize.width - popupContentSize.width - marginPx),
                    ),
                    y = topPosition,
                )
            }
        }
    }
    // Taps outside and back presses go to onDismissRequest, which closes the menu in the header.
    Popup(
        popupPositionProvider = provider,
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true),
    ) {
        val shape = RoundedCornerShape(16.dp)
        Surface(
            modifier = Modifier
                .widthIn(min = 200.dp, max = 320.dp)
                .heightIn(max = minOf(320.dp, maxHeight))
                .testTag("categories.details.replacementOptions"),
            shape = shape,
            tonalElevation = 3.dp,
            shadowElevation = 8.dp,
        ) {
            // Scrolls when more categories exist than the capped height allows.
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(vertical = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // One item per category, tagged and reported by category id; the image is
                // decorative and hidden from semantics.
                categories.forEach { category ->
                    DropdownMenuItem(
                        text = { Text(category.name) },
                        onClick = { onSelect(category.id) },
                        modifier = Modifier.testTag("categories.details.replace.${category.id}"),
                        leadingIcon = {
                            ArtworkImage(
                                category.imageAsset,
                                Modifier
                                    .size(width = 40.dp, height = 24.dp)
                                    .clearAndSetSemantics {},
                            )
                        },
                    )
                }
            }
        }
    }
}

/**
 * Only RU gets Russian labels; the same strings serve as the action's content description.
 */
private fun CategoryDetailsActionKind.label(isRussian: Boolean): String {
    return when (this) {
        CategoryDetailsActionKind.ADD -> if (isRussian) "Подписаться" else "Subscribe"
        CategoryDetailsActionKind.REMOVE -> if (isRussian) "Отписаться" else "Unsubscribe"
        CategoryDetailsActionKind.REPLACE -> if (isRussian) "Заменить" else "Replace"
    }
}

/**
 * compact only matters for REMOVE, which switches from the circled minus to the bare minus.
 */
private fun CategoryDetailsActionKind.icon(compact: Boolean): ImageVector {
    return when (this) {
        CategoryDetailsActionKind.ADD -> DetailsAddIcon
        CategoryDetailsActionKind.REMOVE -> if (compact) DetailsMinusIcon else DetailsRemoveIcon
        CategoryDetailsActionKind.REPLACE -> DetailsReplaceIcon
    }
}

/**
 * Each icon is a stroked path on a 24-unit viewport. The black stroke is replaced by the Icon tint
 * wherever these are drawn through Icon. This one is a plus made of two centered lines.
 */
private val DetailsAddIcon = ImageVector.Builder(
    name = "DetailsAdd",
    defaultWidth = 20.dp,
    defaultHeight = 20.dp,
    viewportWidth = 24f,
    viewportHeight = 24f,
)
    .addPath(
        pathData = PathBuilder().apply {
            moveTo(12f, 4f)
            lineTo(12f, 20f)
            moveTo(4f, 12f)
            lineTo(20f, 12f)
        }.nodes,
        stroke = SolidColor(Color.Black),
        strokeLineWidth = 1.8f,
        strokeLineCap = StrokeCap.Round,
    )
    .build()

/**
 * A circle of radius 9 built from two half arcs through (12, 3) and (12, 21), with a horizontal
 * bar inside.
 */
private val DetailsRemoveIcon = ImageVector.Builder(
    name = "DetailsRemove",
    defaultWidth = 20.dp,
    defaultHeight = 20.dp,
    viewportWidth = 24f,
    viewportHeight = 24f,
)
    .addPath(
        pathData = PathBuilder().apply {
            moveTo(12f, 3f)
            arcToRelative(9f, 9f, 0f, true, true, 0f, 18f)
            arcToRelative(9f, 9f, 0f, true, true, 0f, -18f)
            close()
            moveTo(8f, 12f)
            lineTo(16f, 12f)
        }.nodes,
        stroke = SolidColor(Color.Black),
        strokeLineWidth = 1.8f,
        strokeLineCap = StrokeCap.Round,
    )
    .build()

/**
 * Just the horizontal bar, used once the REMOVE action starts collapsing.
 */
private val DetailsMinusIcon = ImageVector.Builder(
    name = "DetailsMinus",
    defaultWidth = 20.dp,
    defaultHeight = 20.dp,
    viewportWidth = 24f,
    viewportHeight = 24f,
)
    .addPath(
        pathData = PathBuilder().apply {
            moveTo(4f, 12f)
            lineTo(20f, 12f)
        }.nodes,
        stroke = SolidColor(Color.Black),
        strokeLineWidth = 1.8f,
        strokeLineCap = StrokeCap.Round,
    )
    .build()

/**
 * Two horizontal arrows, the upper pointing left and the lower pointing right, with rounded joins
 * at the arrowheads.
 */
private val DetailsReplaceIcon = ImageVector.Builder(
    name = "DetailsReplace",
    defaultWidth = 20.dp,
    defaultHeight = 20.dp,
    viewportWidth = 24f,
    viewportHeight = 24f,
)
    .addPath(
        pathData = PathBuilder().apply {
            moveTo(21f, 7f)
            lineTo(3f, 7f)
            moveTo(7f, 3f)
            lineTo(3f, 7f)
            lineTo(7f, 11f)
            moveTo(3f, 17f)
            lineTo(21f, 17f)
            moveTo(17f, 13f)
            lineTo(21f, 17f)
            lineTo(17f, 21f)
        }.nodes,
        stroke = SolidColor(Color.Black),
        strokeLineWidth = 1.8f,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round,
    )
    .build()
