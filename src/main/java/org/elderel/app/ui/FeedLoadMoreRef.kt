/*
 * Bound no-argument reference that asks the wrapped FeedViewModel to load more items through
 * loadMore.
 */
package org.elderel.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import org.elderel.app.feed.FeedViewModel

internal class FeedLoadMoreRef(
    receiver: Any?,
) : FunctionReferenceImpl(
        0,
        receiver,
        FeedViewModel::class.java,
        "loadMore",
        "loadMore()V",
        0,
    ) {
    /**
     * Throws at call time if the constructor was given something other than a FeedViewModel.
     */
    operator fun invoke() {
        (receiver as FeedViewModel).loadMore()
    }
}
