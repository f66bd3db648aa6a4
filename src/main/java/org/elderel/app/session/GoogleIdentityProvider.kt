/*
 * Obtains a Google ID token through Credential Manager and clears the stored credential state.
 * identityToken builds a sign-in-with-Google request and hands the fetch to
 * obtainGoogleIdentityToken. That wrapper rejects a blank client id, checks that the token is not
 * blank, turns user cancellation into SignInCancelled, and reports other failures before
 * rethrowing them.
 */
package org.elderel.app.session

import android.content.Context
import android.content.MutableContextWrapper
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.elderel.app.monitoring.AppMonitoring
import org.elderel.app.monitoring.ErrorReporter

class GoogleIdentityProvider(
    context: Context,
    private val errorReporter: ErrorReporter = AppMonitoring
) {
    /**
     * The manager is created from the application context, and the activity is passed with each
     * call instead.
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
            // Any credential other than a Google ID token fails with IllegalStateException, which
            // the wrapper reports.
            check(
                credential is CustomCredential &&
                    credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
            )
            GoogleIdTokenCredential.createFrom(credential.data).idToken
        }
    }

    suspend fun clear() {
        manager.clearCredentialState(ClearCredentialStateRequest())
    }
}

suspend fun obtainGoogleIdentityToken(
    serverClientId: String,
    errorReporter: ErrorReporter,
    obtainToken: suspend () -> String
): String {
    return try {
        // A blank client id fails as MissingGoogleConfiguration before any request is made.
        if (serverClientId.isBlank()) throw MissingGoogleConfiguration()
        obtainToken().also {
            check(it.isNotBlank())
        }
    } catch (exception: CancellationException) {
        throw exception
    } catch (cancellation: GetCredentialCancellationException) {
        throw SignInCancelled()
    } catch (exception: Exception) {
        // Failures of a cancelled coroutine are not reported
        currentCoroutineContext().ensureActive()
        errorReporter.capture(
            error = exception,
            operation = "auth.identity",
            context = mapOf("provider" to "google")
        )
        throw exception
    }
}
