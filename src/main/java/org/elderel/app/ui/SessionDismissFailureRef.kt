/*
 * Bound no-argument reference that clears the current failure through
 * AppSessionViewModel.dismissFailure, usable as a () -> Any? callback.
 */
package org.elderel.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import org.elderel.app.session.AppSessionViewModel

internal class SessionDismissFailureRef(
    receiver: Any?,
) : FunctionReferenceImpl(
        0,
        receiver,
        AppSessionViewModel::class.java,
        "dismissFailure",
        "dismissFailure()V",
        0,
    ),
    () -> Any? {
    /**
     * The receiver is cast on each call, so a receiver of the wrong type fails here.
     */
    override fun invoke() {
        (receiver as AppSessionViewModel).dismissFailure()
    }
}
