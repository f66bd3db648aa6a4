/*
 * Reports the stored body height once to onHeightChanged when invoked in a coroutine scope.
 */
package org.elderel.app.ui

import kotlinx.coroutines.CoroutineScope

internal class HeightChangedEffect(
    private val onHeightChanged: (Float) -> Unit,
    private val bodyHeight: Float,
) {
    suspend operator fun CoroutineScope.invoke() = onHeightChanged(bodyHeight)
}
