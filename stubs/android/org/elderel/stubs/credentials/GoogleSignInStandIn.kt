// Stand-in for Google sign-in (Play services' credential provider), which can't be had here. The
// app's manifest registers it the way Play services' auth library registers its own provider, so
// androidx.credentials finds it; session/GoogleIdentityProvider runs unchanged. It answers a
// Google ID token credential whose token is JWT-shaped and issued by "elderel-google-stand-in";
// the stub API server (stubs/api-server) accepts only such tokens.
package org.elderel.stubs.credentials

import android.content.Context
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.Base64
import java.util.concurrent.Executor
import org.json.JSONObject

class GoogleSignInStandIn(@Suppress("unused") context: Context) : CredentialProvider {
    override fun isAvailableOnDevice(): Boolean = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val option = request.credentialOptions.filterIsInstance<GetSignInWithGoogleOption>().firstOrNull()
        executor.execute {
            if (option == null) {
                callback.onError(NoCredentialException("Only Sign in with Google is offered"))
            } else {
                // Returns the same fixed account at once, with no account picker, unlike Play
                // services, which lets the user choose one of the device's Google accounts.
                val credential = GoogleIdTokenCredential.Builder()
                    .setId(ACCOUNT_EMAIL)
                    .setIdToken(idToken(option.serverClientId))
                    .build()
                callback.onResult(GetCredentialResponse(CustomCredential(credential.type, credential.data)))
            }
        }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) {
        executor.execute { callback.onError(CreateCredentialUnsupportedException("Not offered")) }
    }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) {
        executor.execute { callback.onResult(null) }
    }

    private fun idToken(audience: String): String {
        val now = System.currentTimeMillis() / 1000
        val payload = JSONObject()
            .put("iss", ISSUER)
            .put("aud", audience)
            .put("sub", ACCOUNT_SUBJECT)
            .put("email", ACCOUNT_EMAIL)
            .put("iat", now)
            .put("exp", now + 3600)
        val encoder = Base64.getUrlEncoder().withoutPadding()
        fun part(json: String) = encoder.encodeToString(json.toByteArray())
        // The token is unsigned, with "alg":"none", a fixed third part and an issuer that is not
        // Google's, whereas real Google ID tokens are RS256-signed by Google with iss
        // accounts.google.com.
        return part("""{"alg":"none","typ":"JWT"}""") + "." + part(payload.toString()) + ".stand-in"
    }

    private companion object {
        const val ISSUER = "elderel-google-stand-in"
        const val ACCOUNT_SUBJECT = "100000000000000000001"
        const val ACCOUNT_EMAIL = "reader@example.com"
    }
}
