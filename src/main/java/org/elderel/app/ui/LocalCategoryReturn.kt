package org.elderel.app.ui

import androidx.compose.runtime.compositionLocalOf

/**
 * The category return in progress, or null when none is running.
 */
internal val LocalCategoryReturn = compositionLocalOf<CategoryReturn?> { null }
