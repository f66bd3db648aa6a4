/*
 * Bound reference that forwards a Long id to FeedViewModel.completeUpdateCheck, matching the J
 * (long) parameter in its signature.
 */
package org.elderel.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import org.elderel.app.feed.FeedViewModel

internal class FeedCompleteUpdateCheckRef(
    receiver: Any?,
) : FunctionReferenceImpl(
        1,
        receiver,
        FeedViewModel::class.java,
        "completeUpdateCheck",
        "completeUpdateCheck(J)V",
        0,
    ) {
    /**
     * The id passes through unchanged, and the receiver is cast again on each call.
     */
    operator fun invoke(id: Long) {
        (receiver as FeedViewModel).completeUpdateCheck(id)
    }
}
