/*
 * Bound no-argument reference that triggers refresh on the wrapped FeedViewModel.
 */
package org.elderel.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import org.elderel.app.feed.FeedViewModel

internal class FeedRefreshRef(
    receiver: Any?,
) : FunctionReferenceImpl(
        0,
        receiver,
        FeedViewModel::class.java,
        "refresh",
        "refresh()V",
        0,
    ) {
    /**
     * The arity of 0 and the signature "refresh()V" describe a call with no arguments and no
     * return value.
     */
    operator fun invoke() {
        (receiver as FeedViewModel).refresh()
    }
}
