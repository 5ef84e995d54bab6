// Stands in for play-services-auth's AuthorizationClient: it grants a local access token for the requested
// scopes at once, as when the user has already consented, so no consent screen is needed.
package com.google.android.gms.auth.api.identity

import android.content.Context
import android.content.Intent
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class AuthorizationClient internal constructor(@Suppress("unused") private val context: Context) {
    fun authorize(request: AuthorizationRequest): Task<AuthorizationResult> =
        Tasks.forResult(AuthorizationResult("local-" + UUID.randomUUID(), null))

    /** Reads the outcome of the consent screen; the stand-in grants a token as that screen would. */
    fun getAuthorizationResultFromIntent(intent: Intent?): AuthorizationResult =
        AuthorizationResult("local-" + UUID.randomUUID(), null)
}
