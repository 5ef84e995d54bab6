// Stands in for play-services-auth's AuthorizationResult: an access token, or a pendingIntent when consent is needed.
package com.google.android.gms.auth.api.identity

import android.app.PendingIntent

class AuthorizationResult(val accessToken: String?, val pendingIntent: PendingIntent?) {
    fun hasResolution(): Boolean = pendingIntent != null
}
