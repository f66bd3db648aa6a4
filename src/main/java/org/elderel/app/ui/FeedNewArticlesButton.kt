/*
 * Renders a pill-shaped, tappable button that shows how many new feed articles are waiting, with a
 * bold label and an orange circular count badge. All text is picked in Russian or English from the
 * feed language. The count gets a "+" suffix when it is only a lower bound. Accessibility lives on
 * the Surface: its merged semantics carry the label and the spoken count, and both inner Text
 * nodes clear their own semantics so nothing is announced twice.
 */
package org.elderel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.elderel.app.data.FeedLanguage

@Composable
fun FeedNewArticlesButton(
    count: Int,
    isLowerBound: Boolean,
    language: FeedLanguage,
    height: Dp,
    onClick: () -> Unit,
) {
    val label = if (language == FeedLanguage.RU) "Показать новые" else "Show new"
    // For example, count 5 with isLowerBound true shows "5+", and with false shows "5".
    val countLabel = if (isLowerBound) "$count+" else "$count"
    // Badge scales with the user's font size
    val badgeSize = with(LocalDensity.current) { 24.sp.toDp() }
    // The count is spelled out in words instead of reusing countLabel, so a screen reader says "At
    // least 5 new publications" rather than "5+".
    val accessibilityLabel = if (isLowerBound) {
        if (language == FeedLanguage.RU) "Не менее $count новых публикаций" else "At least $count new publications"
    } else {
        if (language == FeedLanguage.RU) "Новых публикаций: $count" else "New publications: $count"
    }
    Surface(
        onClick = onClick,
        shape = CircleShape,
        color = Color.White.copy(alpha = 0.72f),
        contentColor = Color.Black,
        tonalElevation = 0.dp,
        shadowElevation = 2.dp,
        border = BorderStroke(0.5.dp, Color.White.copy(alpha = 0.9f)),
        modifier = Modifier
            .testTag("feed.newArticles")
            .semantics(mergeDescendants = true) {
                contentDescription = label
                stateDescription = accessibilityLabel
            },
    ) {
        // heightIn lets the row grow past the caller's height when fonts are large, but never
        // shrink below it.
        Row(
            modifier = Modifier
                .heightIn(min = height)
                .padding(start = 24.dp, end = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // "smcp" asks the font for small-cap glyphs where it has them; dropping font padding
            // keeps the label vertically centred against the badge.
            Text(
                text = label,
                modifier = Modifier.clearAndSetSemantics { },
                fontWeight = FontWeight.Bold,
                fontSize = 12.sp,
                style = TextStyle(
                    fontFeatureSettings = "smcp",
                    platformStyle = PlatformTextStyle(includeFontPadding = false),
                ),
            )
            // The badge is a fixed circle sized from 24.sp, so it is 24 dp at font scale 1.0 and
            // about 31 dp at 1.3; the count text must fit inside it on one line.
            Box(
                modifier = Modifier
                    .size(badgeSize)
                    .background(Color(0xFFFF4D00), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = countLabel,
                    modifier = Modifier.clearAndSetSemantics { },
                    color = Color.White,
                    fontWeight = FontWeight.Black,
                    fontSize = 12.sp,
                    maxLines = 1,
                )
            }
        }
    }
}
