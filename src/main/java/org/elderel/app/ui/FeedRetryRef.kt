/*
 * Bound no-argument reference that calls retry on the wrapped FeedViewModel.
 */
package org.elderel.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import org.elderel.app.feed.FeedViewModel

internal class FeedRetryRef(
    receiver: Any?,
) : FunctionReferenceImpl(
        0,
        receiver,
        FeedViewModel::class.java,
        "retry",
        "retry()V",
        0,
    ) {
    /**
     * The receiver is untyped, so the cast here is the only place a receiver of the wrong type
     * shows up.
     */
    operator fun invoke() {
        (receiver as FeedViewModel).retry()
    }
}
