// Stand-in for the document database client, used because no registry serves it; a small document
// store held in this process. Snapshot listeners are called on the main Looper.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseFirestore private constructor() {
    private val documents = mutableMapOf<String, Map<String, Any?>>()
    private val listeners = mutableMapOf<String, MutableList<Registration>>()

    fun collection(path: String): CollectionReference = CollectionReference(this, path.trim('/'))

    @Synchronized
    internal fun write(path: String, data: Map<String, Any?>) {
        documents[path] = data.toMap()
        listeners[path].orEmpty().forEach { deliver(it) }
    }

    @Synchronized
    internal fun listen(path: String, listener: EventListener<DocumentSnapshot>): ListenerRegistration {
        val registration = Registration(path, listener)
        listeners.getOrPut(path) { mutableListOf() } += registration
        deliver(registration)
        return registration
    }

    @Synchronized
    private fun unlisten(registration: Registration) {
        listeners[registration.path]?.remove(registration)
    }

    /** Posts the document's current state, unless the listener is removed before it runs. */
    private fun deliver(registration: Registration) {
        val snapshot = DocumentSnapshot(documents[registration.path])
        Handler(Looper.getMainLooper()).post { if (registration.active) registration.listener.onEvent(snapshot, null) }
    }

    private inner class Registration(
        val path: String,
        val listener: EventListener<DocumentSnapshot>
    ) : ListenerRegistration {
        @Volatile
        var active = true

        override fun remove() {
            active = false
            unlisten(this)
        }
    }

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instance
    }
}

class CollectionReference internal constructor(private val store: FirebaseFirestore, private val path: String) {
    fun document(id: String): DocumentReference = DocumentReference(store, "$path/$id")
}

class DocumentReference internal constructor(private val store: FirebaseFirestore, private val path: String) {
    /** Replaces the whole document and notifies its listeners. */
    fun set(data: Map<String, Any?>): Task<Void> {
        store.write(path, data)
        return Tasks.forResult<Void>(null)
    }

    /** Delivers the current snapshot at once, then one after every [set]. */
    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        store.listen(path, listener)
}

class DocumentSnapshot internal constructor(private val data: Map<String, Any?>?) {
    fun exists(): Boolean = data != null

    fun getString(field: String): String? = data?.get(field) as? String
}

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}

class FirebaseFirestoreException(message: String) : Exception(message)
