// Stands in for com.google.firebase.firestore.FirebaseFirestore and SetOptions: one shared in-memory database whose
// documents are kept by path ("users/u1/medicines/m1"). Calls answer with completed play-services Tasks, so
// kotlinx.coroutines.tasks.await works. Tests may empty it (reset) and make writes fail (writeFailure).
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseFirestore private constructor() {
    private val documents = sortedMapOf<String, Map<String, Any?>>()

    /** While set, every set and delete fails with this exception and changes nothing. */
    @Volatile
    var writeFailure: Exception? = null

    fun collection(collectionPath: String): CollectionReference = CollectionReference(this, collectionPath)

    @Synchronized
    fun reset() {
        documents.clear()
        writeFailure = null
    }

    @Synchronized
    internal fun read(path: String): Map<String, Any?>? = documents[path]

    @Synchronized
    internal fun readCollection(path: String): List<Pair<String, Map<String, Any?>>> =
        documents.filterKeys { it.substringBeforeLast('/') == path }.toList()

    @Synchronized
    internal fun write(path: String, data: Any?, merge: Boolean): Task<Void> {
        writeFailure?.let { return Tasks.forException(it) }
        when {
            data == null -> documents.remove(path)
            merge -> documents[path] = documents[path].orEmpty() + toFirestoreValue(data) as Map<String, Any?>
            else -> documents[path] = toFirestoreValue(data) as Map<String, Any?>
        }
        return Tasks.forResult(null)
    }

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instance
    }
}

class SetOptions private constructor(internal val merge: Boolean) {
    companion object {
        @JvmStatic
        fun merge(): SetOptions = SetOptions(true)
    }
}
