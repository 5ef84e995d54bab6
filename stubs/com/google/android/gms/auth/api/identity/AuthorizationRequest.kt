// Stands in for play-services-auth's AuthorizationRequest (the scopes an app asks access for).
package com.google.android.gms.auth.api.identity

import com.google.android.gms.common.api.Scope

class AuthorizationRequest private constructor(val requestedScopes: List<Scope>) {
    class Builder {
        private var scopes: List<Scope> = emptyList()
        fun setRequestedScopes(requestedScopes: List<Scope>): Builder = apply { scopes = requestedScopes }
        fun build(): AuthorizationRequest = AuthorizationRequest(scopes)
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
