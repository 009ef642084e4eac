// Stand-in for the sign-in service's user types, used because no registry serves them.
package com.google.firebase.auth

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

/**
 * Here the uid is a random UUID made for each user object, and updateProfile sets displayName at
 * once without reaching any server.
 */
class AuthResult(val user: FirebaseUser?)

class FirebaseUser internal constructor(val email: String?) {
    val uid: String = UUID.randomUUID().toString()

    @Volatile
    var displayName: String? = null
        private set

    val photoUrl: Uri? = null

    fun updateProfile(request: UserProfileChangeRequest): Task<Void> {
        displayName = request.displayName
        return Tasks.forResult<Void>(null)
    }
}

class UserProfileChangeRequest private constructor(val displayName: String?) {
    class Builder {
        private var displayName: String? = null

        fun setDisplayName(name: String?): Builder = apply { displayName = name }

        fun build(): UserProfileChangeRequest = UserProfileChangeRequest(displayName)
    }
}
