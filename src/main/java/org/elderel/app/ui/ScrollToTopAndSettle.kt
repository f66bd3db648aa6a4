/*
 * Jumps the active list, when there is one, to its first item without animation, then calls
 * settleTo with a target of 0f. If no list is active, only the settleTo step runs.
 */
package org.elderel.app.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.elderel.app.feed.HeaderScrollPolicy

internal suspend fun scrollToTopAndSettle(
    activeList: MutableState<LazyListState?>,
    reduceMotion: Boolean,
    scope: CoroutineScope,
    settlementJob: MutableState<Job?>,
    policy: HeaderScrollPolicy,
    headerOffset: MutableFloatState
) {
    activeList.value?.scrollToItem(0, 0)
    settleTo(reduceMotion, scope, settlementJob, policy, headerOffset, 0f)
}
