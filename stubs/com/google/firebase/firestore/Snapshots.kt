// Local stand-in for Firebase Firestore snapshots: in-memory, for running the app and its tests here; not the real SDK.
package com.google.firebase.firestore

import com.google.firebase.Timestamp

/** A document as it was when read. Values handed out are copies; the typed getters fail on a wrong type. */
class DocumentSnapshot internal constructor(val reference: DocumentReference, private val stored: Map<String, Any?>?) {
    val id: String get() = reference.id

    /** A copy of the fields, or null when the document does not exist. */
    @Suppress("UNCHECKED_CAST")
    val data: Map<String, Any?>? get() = stored?.let { copyValue(it) as Map<String, Any?> }

    fun exists() = stored != null

    /** The value at [field] ("a.b" reaches into nested maps), or null when absent. */
    fun get(field: String): Any? = lookup(field).takeUnless { it === MissingField }?.let(::copyValue)

    fun getString(field: String): String? = typed(field)

    fun getBoolean(field: String): Boolean? = typed(field)

    fun getBlob(field: String): Blob? = typed(field)

    fun getTimestamp(field: String): Timestamp? = typed(field)

    private inline fun <reified T> typed(field: String): T? = when (val value = get(field)) {
        null -> null
        is T -> value
        else -> throw RuntimeException("Field '$field' is not a ${T::class.java.simpleName}")
    }

    /** The stored value at a dotted path, or [MissingField]. */
    internal fun lookup(field: String): Any? {
        var node: Any? = stored ?: return MissingField
        for (key in field.split('.')) {
            val map = node as? Map<*, *>
            if (map == null || key !in map) return MissingField
            node = map[key]
        }
        return node
    }
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {
    /** Always fresh data: the stand-in has no cache. */
    val metadata = SnapshotMetadata(isFromCache = false)
}

class SnapshotMetadata internal constructor(val isFromCache: Boolean)
