// Stands in for com.google.firebase.auth.GoogleAuthProvider and AuthCredential: a credential carrying the Google ID token.
package com.google.firebase.auth

open class AuthCredential internal constructor(internal val idToken: String?, internal val accessToken: String?)

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = AuthCredential(idToken, accessToken)
}
