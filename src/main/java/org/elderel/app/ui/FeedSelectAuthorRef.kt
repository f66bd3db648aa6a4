/*
 * Bound one-argument reference that passes an author string to FeedViewModel.selectAuthor, with
 * arity 1 matching the single String in its signature.
 */
package org.elderel.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import org.elderel.app.feed.FeedViewModel

internal class FeedSelectAuthorRef(
    receiver: Any?,
) : FunctionReferenceImpl(
        1,
        receiver,
        FeedViewModel::class.java,
        "selectAuthor",
        "selectAuthor(Ljava/lang/String;)V",
        0,
    ) {
    /**
     * The author is forwarded exactly as given, so any filtering of empty values is left to
     * selectAuthor.
     */
    operator fun invoke(
        author: String,
    ) {
        (receiver as FeedViewModel).selectAuthor(author)
    }
}
