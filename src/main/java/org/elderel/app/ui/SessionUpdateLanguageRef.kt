/*
 * Bound one-argument reference that passes a FeedLanguage to AppSessionViewModel.updateLanguage,
 * typed as (FeedLanguage) -> Any? so it fits a language-picker callback.
 */
package org.elderel.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import org.elderel.app.data.FeedLanguage
import org.elderel.app.session.AppSessionViewModel

/**
 * The arity of 1 and the descriptor naming org/elderel/app/data/FeedLanguage must match the single
 * parameter of updateLanguage.
 */
internal class SessionUpdateLanguageRef(
    receiver: Any?,
) : FunctionReferenceImpl(
        1,
        receiver,
        AppSessionViewModel::class.java,
        "updateLanguage",
        "updateLanguage(Lorg/elderel/app/data/FeedLanguage;)V",
        0,
    ),
    (FeedLanguage) -> Any? {
    /**
     * The language is forwarded unchanged, and the result is Unit.
     */
    override fun invoke(language: FeedLanguage) {
        (receiver as AppSessionViewModel).updateLanguage(language)
    }
}
