// Stands in for play services' credential provider (androidx.credentials.playservices.CredentialProviderPlayServicesImpl):
// androidx.credentials finds it through the manifest <service> whose meta-data "androidx.credentials.CREDENTIAL_PROVIDER_KEY"
// names this class, and answers Google ID token requests with one stand-in account.
package com.ralnorio.app.stubs

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.json.JSONObject
import java.util.Base64
import java.util.concurrent.Executor

class FakeGoogleCredentialProvider(@Suppress("unused") private val context: Context) : CredentialProvider {
    companion object {
        const val SUB = "100000000000000000001"
        const val EMAIL = "patient.test@example.com"
        const val NAME = "مريض تجريبي"

        /** An unsigned JWT: base64url(header).base64url(claims). with sub, email and name. */
        fun idTokenFor(sub: String, email: String, name: String): String {
            val encoder = Base64.getUrlEncoder().withoutPadding()
            val header = JSONObject().put("alg", "none").put("typ", "JWT")
            val claims = JSONObject().put("sub", sub).put("email", email).put("name", name)
            return encoder.encodeToString(header.toString().toByteArray()) + "." +
                encoder.encodeToString(claims.toString().toByteArray()) + "."
        }
    }

    /**
     * Always true here, while the play-services provider reports availability only when Google
     * Play services is usable.
     */
    override fun isAvailableOnDevice() = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val wantsGoogle = request.credentialOptions.any { it.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL }
        executor.execute {
            // The cancellation signal and the option's own fields, such as the server client id,
            // are ignored here, unlike in the play-services provider.
            if (!wantsGoogle) callback.onError(NoCredentialException("stand-in provider only serves Google ID tokens"))
            else callback.onResult(GetCredentialResponse(
                GoogleIdTokenCredential.Builder().setId(EMAIL).setIdToken(idTokenFor(SUB, EMAIL, NAME)).setDisplayName(NAME).build()))
        }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) {
        // Creating any credential fails here, while the play-services provider can create
        // passwords and passkeys.
        executor.execute { callback.onError(CreateCredentialUnsupportedException("stand-in")) }
    }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) {
        executor.execute { callback.onResult(null) }
    }
}

/** The manifest <service> that carries the provider's meta-data (the role of CredentialProviderMetadataHolder); never started. */
class FakeGoogleCredentialProviderHolder : Service() {
    override fun onBind(intent: Intent?) = null
}
