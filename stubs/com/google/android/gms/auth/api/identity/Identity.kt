// Stands in for play-services-auth's com.google.android.gms.auth.api.identity.Identity (not served by any registry).
package com.google.android.gms.auth.api.identity

import android.content.Context

object Identity {
    @JvmStatic
    fun getAuthorizationClient(context: Context): AuthorizationClient = AuthorizationClient(context)
}
