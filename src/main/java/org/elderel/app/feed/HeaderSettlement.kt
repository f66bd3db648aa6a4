/*
 * Target header offset after a gesture, and whether the fling is consumed.
 */
package org.elderel.app.feed

data class HeaderSettlement(val targetOffsetPx: Float, val consumeFling: Boolean)
