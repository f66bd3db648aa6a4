/*
 * Phases of a category return; CategoryReturn starts in WAITING.
 */
package org.elderel.app.ui

internal enum class CategoryReturnPhase {
    WAITING,
    FADING_OUT,
    FADING_IN
}
