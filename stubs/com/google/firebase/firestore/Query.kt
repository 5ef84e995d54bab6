// Stands in for com.google.firebase.firestore.Query, CollectionReference and QuerySnapshot: the documents directly
// under a collection path of the in-memory FirebaseFirestore replacement, by document id or ordered on one field.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val collectionPath: String,
    private val order: Pair<String, Direction>? = null
) {
    enum class Direction { ASCENDING, DESCENDING }

    /** Like Firestore, leaves out the documents that lack the field. */
    fun orderBy(field: String, direction: Direction): Query = Query(firestore, collectionPath, field to direction)

    fun get(): Task<QuerySnapshot> {
        var documents = firestore.readCollection(collectionPath)
            .map { (path, data) -> DocumentSnapshot(DocumentReference(firestore, path), data) }
        order?.let { (field, direction) ->
            documents = documents.filter { it.get(field) != null }.sortedWith { a, b -> compareFields(a.get(field), b.get(field)) }
            if (direction == Direction.DESCENDING) documents = documents.reversed()
        }
        return Tasks.forResult(QuerySnapshot(documents))
    }

    private fun compareFields(a: Any?, b: Any?): Int =
        if (a is Number && b is Number) a.toDouble().compareTo(b.toDouble())
        else compareValues(a as Comparable<Any>?, b as Comparable<Any>?)
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) : Query(firestore, path) {
    val id: String get() = collectionPath.substringAfterLast('/')

    fun document(documentPath: String): DocumentReference = DocumentReference(firestore, "$collectionPath/$documentPath")
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {
    fun <T> toObjects(clazz: Class<T>): List<T> = documents.mapNotNull { it.toObject(clazz) }
}
