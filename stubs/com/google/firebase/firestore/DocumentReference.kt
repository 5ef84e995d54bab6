// Stands in for com.google.firebase.firestore.DocumentReference and DocumentSnapshot: a document path in the
// in-memory FirebaseFirestore replacement and a read copy of its fields.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class DocumentReference internal constructor(private val firestore: FirebaseFirestore, val path: String) {
    val id: String get() = path.substringAfterLast('/')

    fun collection(collectionPath: String): CollectionReference = CollectionReference(firestore, "$path/$collectionPath")

    fun set(data: Any): Task<Void> = firestore.write(path, data, merge = false)

    fun set(data: Any, options: SetOptions): Task<Void> = firestore.write(path, data, options.merge)

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(DocumentSnapshot(this, firestore.read(path)))

    fun delete(): Task<Void> = firestore.write(path, null, merge = false)
}

/**
 * Unlike Firestore's public toObject, this one is internal, so code outside this module cannot
 * call it.
 */
class DocumentSnapshot internal constructor(val reference: DocumentReference, val data: Map<String, Any?>?) {
    val id: String get() = reference.id

    fun exists(): Boolean = data != null

    fun get(field: String): Any? = data?.get(field)

    fun getString(field: String): String? = get(field) as String?

    internal fun <T> toObject(valueType: Class<T>): T? = data?.let { fromFirestoreValue(it, valueType) as T }
}
