/*
 * Phases of a category drag; CategoryDrag starts in DRAGGING.
 */
package org.elderel.app.ui

internal enum class DragPhase {
    DRAGGING,
    SAVING,
    SETTLING,
    REMOVING
}
