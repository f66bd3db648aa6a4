/*
 * Scrolls back to offset 0 only when inlineProgress is exactly 0, that is, when the grid layout is
 * showing.
 */
package org.elderel.app.ui

import androidx.compose.foundation.ScrollState

suspend fun scrollToStartWhenCollapsed(layout: FeedHeaderLayout, scroll: ScrollState) {
    if (layout.inlineProgress == 0f) scroll.scrollTo(0)
}
