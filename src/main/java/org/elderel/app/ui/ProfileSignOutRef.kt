/*
 * Bound no-argument reference that signs out through AppSessionViewModel.signOut, targeting the
 * same method as AuthenticatedSignOutRef.
 */
package org.elderel.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import org.elderel.app.session.AppSessionViewModel

internal class ProfileSignOutRef(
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
     * The receiver cast runs on each call, so a receiver of the wrong type fails here.
     */
    override fun invoke() {
        (receiver as AppSessionViewModel).signOut()
    }
}
