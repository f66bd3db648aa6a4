@file:JvmName("GoogleIdentityProviderKt")

package org.elderel.app.session

import androidx.credentials.exceptions.GetCredentialCancellationException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.elderel.app.monitoring.ErrorReporter

suspend fun obtainGoogleIdentityToken(
    serverClientId: String,
    errorReporter: ErrorReporter,
    obtainToken: suspend () -> String
): String {
    return try {
        // Thrown inside the try, so a blank client id is reported like other failures.
        if (serverClientId.isBlank()) throw MissingGoogleConfiguration()
        obtainToken().also {
            check(it.isNotBlank())
        }
    } catch (exception: CancellationException) {
        // Coroutine cancellation passes through unreported; kotlinx CancellationException is this
        // same type.
        throw exception
    } catch (cancellation: GetCredentialCancellationException) {
        // The user dismissing sign-in is not reported as an error.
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
