package org.elderel.app.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.semantics

import kotlinx.coroutines.delay

@Composable
fun FeedLoadingSection(
    isLoading: Boolean,
    isActive: Boolean = true,
    placeholder: @Composable () -> Unit,
    content: @Composable () -> Unit,
) {
    val reduced = rememberReducedMotion()
    // Starts as isLoading, so content already loaded on first composition never gets the
    // placeholder overlay.
    var leavingPlaceholder by remember { mutableStateOf(isLoading) }
    // With snap, alpha jumps straight to 1, so the overlay below is never drawn.
    val revealAlpha by animateFloatAsState(
        targetValue = if (isLoading) 0.0f else 1.0f,
        animationSpec = if (!reduced && isActive) tween(250) else snap(),
        label = "article reveal",
    )
    LaunchedEffect(isLoading, reduced, isActive) {
        if (isLoading) {
            leavingPlaceholder = true
        } else {
            // Let the placeholder fade out together with the reveal animation.
            if (!reduced && isActive) {
                // Matches the 250 ms tween on revealAlpha, so the overlay flag clears as the fade
                // ends; change both together.
                delay(250L)
            }
            leavingPlaceholder = false
        }
    }
    if (isLoading) {
        placeholder()
    } else {
        Box {
            Box(
                Modifier.graphicsLayer {
                    alpha = revealAlpha
                    compositingStrategy = CompositingStrategy.ModulateAlpha
                }
            ) {
                content()
            }
            // The placeholder stays on top, hidden from accessibility, while the content fades in.
            if (leavingPlaceholder && revealAlpha < 1.0f) {
                // matchParentSize takes the content's size without affecting the outer Box's
                // measurement.
                Box(
                    Modifier
                        .matchParentSize()
                        .clipToBounds()
                        .graphicsLayer { alpha = 1.0f - revealAlpha }
                        .semantics { hideFromAccessibility() }
                ) {
                    placeholder()
                }
            }
        }
    }
}
