// Local stand-in for Firebase Firestore references and queries: in-memory, for running the app and its tests here; not the real SDK.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.firebase.completeLater

/** The documents directly inside one collection, optionally sorted and cut. Queries are immutable. */
open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val path: String,
    private val orders: List<Pair<String, Direction>> = emptyList(),
    private val limit: Long? = null,
) {
    enum class Direction { ASCENDING, DESCENDING }

    /** Like the real one, documents without the field are left out. */
    fun orderBy(field: String, direction: Direction): Query = Query(firestore, path, orders + (field to direction), limit)

    fun limit(limit: Long): Query {
        require(limit > 0) { "Invalid Query. Query limit ($limit) is invalid. Limit must be positive." }
        return Query(firestore, path, orders, limit)
    }

    /** Fires once right away, then after every write to a document of this collection, until removed. */
    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        FirestoreStore.watch({ it.substringBeforeLast('/') == path }, ::snapshot, listener)

    private fun snapshot(): QuerySnapshot {
        val byId = compareBy<DocumentSnapshot> { it.id }
        val comparator = orders.foldRight(if (orders.lastOrNull()?.second == Direction.DESCENDING) byId.reversed() else byId) { (field, direction), next ->
            val byField = Comparator<DocumentSnapshot> { a, b -> compareFieldValues(a.lookup(field), b.lookup(field)) }
            (if (direction == Direction.DESCENDING) byField.reversed() else byField).then(next)
        }
        val documents = FirestoreStore.children(path)
            .map { (docPath, data) -> DocumentSnapshot(DocumentReference(firestore, docPath), data) }
            .filter { document -> orders.all { document.lookup(it.first) !== MissingField } }
            .sortedWith(comparator)
        return QuerySnapshot(limit?.let { documents.take(it.toInt()) } ?: documents)
    }
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) : Query(firestore, path) {
    fun document(documentPath: String) = DocumentReference(firestore, checkPath("$path/$documentPath", collection = false))
}

class DocumentReference internal constructor(private val firestore: FirebaseFirestore, internal val path: String) {
    val id: String get() = path.substringAfterLast('/')

    fun collection(collectionPath: String) = CollectionReference(firestore, checkPath("$path/$collectionPath", collection = true))

    /** The stored document; a missing one gives a snapshot whose exists() is false. */
    fun get(source: Source = Source.DEFAULT): Task<DocumentSnapshot> = completeLater { snapshot() }

    /** Replaces the whole document. Unsupported values fail here with IllegalArgumentException. */
    fun set(data: Map<String, Any?>): Task<Void> = FirestoreStore.commitLater(listOf(setWrite(data)))

    /** Merges the fields; dotted keys ("a.b") reach into nested maps. Fails if the document is missing. */
    fun update(data: Map<String, Any?>): Task<Void> =
        FirestoreStore.commitLater(listOf(updateWrite(data.map { (key, value) -> FieldPath.parse(key) to value })))

    /** Sets (or, with FieldValue.delete(), removes) one possibly nested field. Fails if the document is missing. */
    fun update(field: FieldPath, value: Any?): Task<Void> = FirestoreStore.commitLater(listOf(updateWrite(listOf(field to value))))

    fun delete(): Task<Void> = FirestoreStore.commitLater(listOf(FirestoreStore.Write(path) { null }))

    /** Fires once right away, then after every write to this document, until removed. */
    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        FirestoreStore.watch({ it == path }, ::snapshot, listener)

    internal fun setWrite(data: Map<String, Any?>): FirestoreStore.Write {
        val stored = normalizeMap(data)
        return FirestoreStore.Write(path) { stored }
    }

    private fun updateWrite(fields: List<Pair<FieldPath, Any?>>): FirestoreStore.Write {
        require(fields.isNotEmpty()) { "update() needs at least one field" }
        val changes = fields.map { (field, value) -> field.segments to normalize(value, allowDelete = true) }
        return FirestoreStore.Write(path) { current ->
            current ?: throw FirebaseFirestoreException("NOT_FOUND: No document to update: $path")
            changes.fold(current) { data, (segments, value) -> data.withField(segments, value) }
        }
    }

    /**
     * Reads the in-memory store whatever Source get() was given, while the real SDK can be limited
     * to its cache or to the server.
     */
    private fun snapshot() = DocumentSnapshot(this, FirestoreStore.read(path))
}

/** A copy of this map with the nested field at [segments] set to [value], or removed for FieldValue.delete(). */
@Suppress("UNCHECKED_CAST")
private fun Map<String, Any?>.withField(segments: List<String>, value: Any?): Map<String, Any?> {
    val key = segments.first()
    val out = LinkedHashMap(this)
    if (segments.size == 1) {
        if (value === FieldValue.Delete) out.remove(key) else out[key] = value
        return out
    }
    val child = this[key] as? Map<String, Any?>
    if (child == null && value === FieldValue.Delete) return this
    out[key] = (child ?: emptyMap()).withField(segments.drop(1), value)
    return out
}
