/*
 * Bound one-argument reference that passes a category string to FeedViewModel.selectCategory, with
 * arity 1 matching its String parameter.
 */
package org.elderel.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import org.elderel.app.feed.FeedViewModel

internal class FeedSelectCategoryRef(
    receiver: Any?,
) : FunctionReferenceImpl(
        1,
        receiver,
        FeedViewModel::class.java,
        "selectCategory",
        "selectCategory(Ljava/lang/String;)V",
        0,
    ) {
    /**
     * The category is forwarded exactly as given, so any validation is left to selectCategory.
     */
    operator fun invoke(
        category: String,
    ) {
        (receiver as FeedViewModel).selectCategory(category)
    }
}
