/*
 * Bound reference to the suspending FeedViewModel.checkForUpdates, which can only be called from a
 * coroutine and yields a Boolean.
 */
package org.elderel.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import org.elderel.app.feed.FeedViewModel

/**
 * The arity is 1 even though invoke takes nothing, because the JVM signature adds the Continuation
 * parameter that every suspend function receives.
 */
internal class FeedCheckForUpdatesRef(
    receiver: Any?,
) : FunctionReferenceImpl(
        1,
        receiver,
        FeedViewModel::class.java,
        "checkForUpdates",
        "checkForUpdates(Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
        0,
    ) {
    suspend operator fun invoke(): Boolean = (receiver as FeedViewModel).checkForUpdates()
}
