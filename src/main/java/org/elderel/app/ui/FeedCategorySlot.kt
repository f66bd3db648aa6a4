/*
 * Draws one category tile in the feed header and swaps to a new category only after that
 * category's artwork has been prepared, animating between the old and new tile. The composable
 * keeps its own displayed copy of the category and its selection flag, and a launched effect
 * updates them, so the category parameter can run ahead of what is on screen. While the shown tile
 * differs from the parameter, clicks, selection and accessibility are suppressed for it. A lock
 * badge with the required tier name appears whenever the subscription does not allow the shown
 * category.
 */
package org.elderel.app.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.elderel.app.data.NewsCategory
import org.elderel.app.data.SubscriptionTier

@Composable
fun FeedCategorySlot(
    category: NewsCategory,
    selected: Boolean,
    subscription: SubscriptionTier,
    layout: FeedHeaderLayout,
    isActive: Boolean,
    select: (String) -> Unit,
) {
    val assets = LocalContext.current.applicationContext.assets
    val reduceMotion = rememberReducedMotion()
    // This lags behind category and changes only when the effect below finishes, so
    // AnimatedContent keeps showing the old tile until the new artwork step is done.
    var displayedCategory by remember { mutableStateOf(category) }
    // Selection is mirrored here so the emphasis changes together with the tile rather than ahead
    // of it.
    var emphasizeDisplayedCategory by remember { mutableStateOf(selected) }
    // Load the new category's artwork before swapping it in.
    LaunchedEffect(category, selected) {
        // Only a change of id calls prepareArtwork; a new selected value, or a category with the
        // same id, is applied at once. Any further change of category or selected restarts the
        // effect with the new keys.
        if (displayedCategory.id != category.id) {
            prepareArtwork(assets, category.imageAsset)
        }
        displayedCategory = category
        emphasizeDisplayedCategory = selected
    }
    // The spec is rebuilt only when reduceMotion or isActive changes. If motion is reduced or the
    // header is inactive, the swap is instant; otherwise both tiles fade and scale between 96% and
    // full size over 280 ms.
    val transition: AnimatedContentTransitionScope<NewsCategory>.() -> ContentTransform = remember(reduceMotion, isActive) {
        {
            if (reduceMotion || !isActive) {
                EnterTransition.None togetherWith ExitTransition.None using null
            } else {
                (fadeIn(tween(280)) + scaleIn(tween(280), 0.96f)) togetherWith
                    (fadeOut(tween(280)) + scaleOut(tween(280), 0.96f)) using null
            }
        }
    }
    // Content is keyed by id, so two category values with the same id count as the same content
    // and do not animate against each other.
    AnimatedContent(
        targetState = displayedCategory,
        label = "followed category replacement",
        contentKey = { it.id },
        transitionSpec = transition,
    ) { shown ->
        val shownMatches = shown.id == category.id
        // The tile is clickable only if it matches the current parameter, its tier is allowed and
        // the header is active. For example, if "a" is still shown while category is "b", the tile
        // is disabled.
        val enabled = shownMatches && subscription.allows(shown.requiredTier) && isActive
        Box(Modifier.clickable(enabled) { select(shown.id) }.testTag("feed.category.${shown.id}").semantics(mergeDescendants = false) {
            this.selected = shownMatches && emphasizeDisplayedCategory; contentDescription = shown.name
            // The outgoing or stale tile is removed from the accessibility tree, so a screen
            // reader does not announce two categories at once.
            if (!shownMatches) hideFromAccessibility()
        }) {
            CategoryCard(
                shown,
                selected = shownMatches && emphasizeDisplayedCategory,
                modifier = Modifier.fillMaxWidth(),
                height = layout.categoryHeight,
                collapseProgress = layout.categoryProgress,
                inlineProgress = layout.inlineProgress,
            )
            // The badge depends only on the tier and not on shownMatches or isActive, so a locked
            // tile keeps its badge even while it is disabled.
            if (!subscription.allows(shown.requiredTier)) {
                Row(
                    Modifier.align(Alignment.TopEnd)
                        .padding(top = 7.dp, end = 8.dp)
                        .background(Color.Black.copy(.24f), CircleShape)
                        .padding(horizontal = 6.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The icon has no description of its own; the tier name text beside it is what
                    // gets shown.
                    Icon(
                        Icons.Default.Lock,
                        contentDescription = null,
                        modifier = Modifier.size(10.dp),
                        tint = Color.White,
                    )
                    Text(
                        shown.requiredTier.name,
                        color = Color.White,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}
