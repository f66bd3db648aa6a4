/*
 * Bound no-argument reference to FeedViewModel.applyPendingUpdates that hands the Boolean result
 * back to the caller.
 */
package org.elderel.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import org.elderel.app.feed.FeedViewModel

internal class FeedApplyPendingUpdatesRef(
    receiver: Any?,
) : FunctionReferenceImpl(
        0,
        receiver,
        FeedViewModel::class.java,
        "applyPendingUpdates",
        "applyPendingUpdates()Z",
        0,
    ) {
    /**
     * The trailing Z in the signature string is the JVM descriptor for a boolean return, which
     * matches this invoke.
     */
    operator fun invoke(): Boolean = (receiver as FeedViewModel).applyPendingUpdates()
}
