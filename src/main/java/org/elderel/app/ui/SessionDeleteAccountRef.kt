/*
 * Bound no-argument reference that starts account deletion through
 * AppSessionViewModel.deleteAccount, usable as a () -> Any? callback.
 */
package org.elderel.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import org.elderel.app.session.AppSessionViewModel

internal class SessionDeleteAccountRef(
    receiver: Any?,
) : FunctionReferenceImpl(
        0,
        receiver,
        AppSessionViewModel::class.java,
        "deleteAccount",
        "deleteAccount()V",
        0,
    ),
    () -> Any? {
    /**
     * The result is Unit, because the signature "deleteAccount()V" declares a void return.
     */
    override fun invoke() {
        (receiver as AppSessionViewModel).deleteAccount()
    }
}
