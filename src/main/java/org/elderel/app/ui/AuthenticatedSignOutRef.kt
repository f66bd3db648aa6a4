/*
 * Wraps signOut on an AppSessionViewModel as a no-argument function, so a caller can sign out
 * without holding the view model.
 */
package org.elderel.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import org.elderel.app.session.AppSessionViewModel

internal class AuthenticatedSignOutRef(
    receiver: Any?,
) : FunctionReferenceImpl(
        0,
        receiver,
        AppSessionViewModel::class.java,
        "signOut",
        "signOut()V",
        0,
    ),
    () -> Any? {
    /**
     * The receiver is cast only here, so a receiver of the wrong type fails when this is called,
     * not when it is built.
     */
    override fun invoke() {
        (receiver as AppSessionViewModel).signOut()
    }
}
