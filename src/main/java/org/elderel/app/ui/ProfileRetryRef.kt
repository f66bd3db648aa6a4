/*
 * Bound no-argument reference that retries loading the profile through
 * AppSessionViewModel.retryProfile.
 */
package org.elderel.app.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import org.elderel.app.session.AppSessionViewModel

/**
 * Implements () -> Any? so it can stand in wherever a no-argument callback is expected, and invoke
 * returns Unit.
 */
internal class ProfileRetryRef(
    receiver: Any?,
) : FunctionReferenceImpl(
        0,
        receiver,
        AppSessionViewModel::class.java,
        "retryProfile",
        "retryProfile()V",
        0,
    ),
    () -> Any? {
    override fun invoke() {
        (receiver as AppSessionViewModel).retryProfile()
    }
}
