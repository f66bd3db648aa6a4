package org.elderel.app.session

import android.content.Context
import android.content.MutableContextWrapper
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.elderel.app.monitoring.AppMonitoring
import org.elderel.app.monitoring.ErrorReporter

class GoogleIdentityProvider(
    context: Context,
    private val errorReporter: ErrorReporter = AppMonitoring
) {
    /**
     * Holds only the application context; the activity context is passed per call.
     */
    private val manager = CredentialManager.create(context.applicationContext)

    suspend fun identityToken(activityContext: Context, serverClientId: String): String {
        return obtainGoogleIdentityToken(serverClientId, errorReporter) {
            val option = GetSignInWithGoogleOption.Builder(serverClientId).build()
            val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
            val credential = manager.getCredential(
                context = MutableContextWrapper(activityContext),
                request = request
            ).credential
            // Any other credential type throws IllegalStateException, which
            // obtainGoogleIdentityToken reports and rethrows.
            check(
                credential is CustomCredential &&
                    credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
            )
            // A blank token here fails the caller's isNotBlank check and is reported.
            GoogleIdTokenCredential.createFrom(credential.data).idToken
        }
    }

    /**
     * Clears the stored credential state for this app through the credential manager.
     */
    suspend fun clear() {
        manager.clearCredentialState(ClearCredentialStateRequest())
    }
}
