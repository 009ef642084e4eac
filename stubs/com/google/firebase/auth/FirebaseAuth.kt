// Stand-in for the sign-in service's client, used because no registry serves it; accounts live in
// this process only.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/**
 * Keeps accounts in a map keyed by trimmed, lowercased email and checks them under the instance
 * lock. Failures come back as plain Exception tasks rather than the SDK's FirebaseAuth exception
 * types.
 */
class FirebaseAuth private constructor() {
    private class Account(val password: String, val user: FirebaseUser)

    private val accounts = mutableMapOf<String, Account>()

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    @Synchronized
    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val key = email.trim().lowercase()
        val problem = when {
            !key.contains('@') -> "The email address is badly formatted."
            password.length < 6 -> "The password is too short; it must be at least 6 characters."
            key in accounts -> "The email address is already in use by another account."
            else -> null
        }
        if (problem != null) return Tasks.forException(Exception(problem))
        val user = FirebaseUser(email.trim())
        accounts[key] = Account(password, user)
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    @Synchronized
    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val account = accounts[email.trim().lowercase()]
            ?: return Tasks.forException(Exception("There is no user record corresponding to this email."))
        if (account.password != password) return Tasks.forException(Exception("The password is invalid."))
        currentUser = account.user
        return Tasks.forResult(AuthResult(account.user))
    }

    fun signOut() {
        currentUser = null
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}
