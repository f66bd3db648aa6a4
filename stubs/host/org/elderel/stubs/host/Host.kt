// The host's part under Robolectric, shared by the launcher and the tests: the device features the
// app expects that Robolectric lacks or leaves unanswered.
package org.elderel.stubs.host

import android.content.Context
import org.robolectric.shadows.ShadowServiceManager

object Host {
    /** Call before the app first asks for a credential manager. */
    fun prepare() {
        AndroidKeyStoreStandIn.install()
        // Robolectric registers a credential service that never answers; with it off, androidx.credentials
        // falls back to the provider the manifest registers (stubs/android).
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
    }
}
