// Stands in for com.google.firebase.auth (FirebaseAuth, FirebaseUser, AuthResult): a process-wide sign-in state.
// signInWithCredential reads the account from the Google ID token, an unsigned JWT whose payload carries "sub" and "email".
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject
import java.util.Base64

class FirebaseAuth private constructor() {
    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = try {
        val payload = requireNotNull(credential.idToken).split('.')[1]
        val claims = JSONObject(String(Base64.getUrlDecoder().decode(payload)))
        val user = FirebaseUser(claims.getString("sub"), claims.optString("email").ifBlank { null })
        currentUser = user
        Tasks.forResult(AuthResult(user))
    } catch (e: Exception) {
        Tasks.forException(IllegalArgumentException("Invalid Google ID token", e))
    }

    fun signOut() {
        currentUser = null
    }

    internal fun forget(user: FirebaseUser) {
        if (currentUser === user) currentUser = null
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

class FirebaseUser internal constructor(val uid: String, val email: String?) {
    /** Deletes the account; a deleted current user is signed out. */
    fun delete(): Task<Void> {
        FirebaseAuth.getInstance().forget(this)
        return Tasks.forResult(null)
    }
}

class AuthResult internal constructor(val user: FirebaseUser?)
