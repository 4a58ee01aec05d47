// Local stand-in for Firebase Firestore: in-memory, for running the app and its tests here; not the real SDK.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseException
import com.google.firebase.completeLater

/**
 * Entry point to the in-memory document store, which is shared by every app in the process.
 * Every operation completes on the main thread after the call returns.
 */
class FirebaseFirestore private constructor() {
    /** Kept only to be read back: the stand-in has no cache and no server. */
    var firestoreSettings: FirebaseFirestoreSettings = FirebaseFirestoreSettings.Builder().build()

    fun collection(collectionPath: String) = CollectionReference(this, checkPath(collectionPath, collection = true))

    fun batch() = WriteBatch()

    /** There is no network to turn on: completes at once. */
    fun enableNetwork(): Task<Void> = completeLater { null }

    companion object {
        @JvmStatic
        fun getInstance(): FirebaseFirestore = FirebaseApp.getInstance().service(FirebaseFirestore::class) { FirebaseFirestore() }
    }
}

class FirebaseFirestoreSettings private constructor(internal val persistenceEnabled: Boolean) {
    class Builder {
        private var persistenceEnabled = true

        fun setPersistenceEnabled(enabled: Boolean) = apply { persistenceEnabled = enabled }

        fun build() = FirebaseFirestoreSettings(persistenceEnabled)
    }
}

/** Writes applied together when committed, all or none. A batch can be committed once. */
class WriteBatch internal constructor() {
    private val writes = mutableListOf<FirestoreStore.Write>()
    private var committed = false

    /** Replaces the document's data. Unsupported values fail here with IllegalArgumentException. */
    fun set(documentRef: DocumentReference, data: Map<String, Any?>): WriteBatch = apply {
        check(!committed) { "A write batch can no longer be used after commit() has been called." }
        writes += documentRef.setWrite(data)
    }

    fun commit(): Task<Void> {
        check(!committed) { "A write batch can no longer be used after commit() has been called." }
        committed = true
        return FirestoreStore.commitLater(writes.toList())
    }
}

/** Where a read comes from. The stand-in has a single store, so every source reads the same data. */
enum class Source { DEFAULT, SERVER, CACHE }

class FirebaseFirestoreException(message: String) : FirebaseException(message)

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

interface ListenerRegistration {
    fun remove()
}

/** Collection paths have an odd number of segments, document paths an even one; none is empty. */
internal fun checkPath(path: String, collection: Boolean): String {
    val segments = path.split('/')
    require(segments.none { it.isEmpty() } && (segments.size % 2 == 1) == collection) {
        "Invalid ${if (collection) "collection" else "document"} path: '$path'"
    }
    return path
}
