/*
 * Bound no-argument reference to AppSessionViewModel.sessionExpired, behaving the same as
 * SessionExpiredFromArticlesRef apart from its class.
 */
package org.elderel.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import org.elderel.app.session.AppSessionViewModel

internal class SessionExpiredFromFeedRef(
    receiver: Any?,
) : FunctionReferenceImpl(
        0,
        receiver,
        AppSessionViewModel::class.java,
        "sessionExpired",
        "sessionExpired()V",
        0,
    ),
    () -> Any? {
    /**
     * The receiver is cast on each call, so a receiver of the wrong type fails here.
     */
    override fun invoke() {
        (receiver as AppSessionViewModel).sessionExpired()
    }
}
