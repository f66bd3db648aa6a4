package org.elderel.app.ui

import kotlin.Unit
import kotlin.jvm.functions.Function0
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
    ),
    Function0<Unit> {
    /**
     * Fails here, not at construction, if the receiver is null or not a FeedViewModel.
     */
    override fun invoke() {
        (receiver as FeedViewModel).retry()
    }
}
