// Local stand-in for Firebase Firestore storage: in-memory, for running the app and its tests here; not the real SDK.
package com.google.firebase.firestore

import androidx.annotation.VisibleForTesting
import com.google.android.gms.tasks.Task
import com.google.firebase.completeLater
import com.google.firebase.postToMain

/**
 * The process-wide documents, keyed by path ("users/u1/patients/p1"), and the snapshot listeners.
 * Stored maps are never changed in place: every write stores a new map.
 */
internal object FirestoreStore {
    /** A change to one document: from its current data (null when missing) to the new data (null deletes). */
    class Write(val path: String, val change: (Map<String, Any?>?) -> Map<String, Any?>?)

    private class Watch<S>(val affects: (String) -> Boolean, val read: () -> S, val listener: EventListener<S>) {
        @Volatile var active = true

        /** Reads now, delivers later on the main thread unless removed by then. */
        fun fire() {
            val value = read()
            postToMain { if (active) listener.onEvent(value, null) }
        }
    }

    private val documents = HashMap<String, Map<String, Any?>>()
    private val watches = ArrayList<Watch<*>>()

    /** For tests: drops every document and every listener. */
    @VisibleForTesting
    @Synchronized
    fun clearAll() {
        documents.clear()
        watches.onEach { it.active = false }.clear()
    }

    @Synchronized
    fun read(path: String): Map<String, Any?>? = documents[path]

    /** The documents directly inside a collection, as (path, data). */
    @Synchronized
    fun children(collectionPath: String): List<Pair<String, Map<String, Any?>>> =
        documents.filterKeys { it.substringBeforeLast('/') == collectionPath }.toList()

    /** Applies [writes] on the main thread after the call returns: all of them, or none if one fails. */
    fun commitLater(writes: List<Write>): Task<Void> = completeLater { commit(writes); null }

    @Synchronized
    private fun commit(writes: List<Write>) {
        val staged = LinkedHashMap<String, Map<String, Any?>?>()
        for (write in writes) {
            val current = if (write.path in staged) staged[write.path] else documents[write.path]
            staged[write.path] = write.change(current)
        }
        staged.forEach { (path, data) -> if (data == null) documents.remove(path) else documents[path] = data }
        watches.filter { watch -> staged.keys.any(watch.affects) }.forEach { it.fire() }
    }

    @Synchronized
    fun <S> watch(affects: (String) -> Boolean, read: () -> S, listener: EventListener<S>): ListenerRegistration {
        val watch = Watch(affects, read, listener)
        watches += watch
        watch.fire()
        return object : ListenerRegistration {
            override fun remove() {
                watch.active = false
                synchronized(this@FirestoreStore) { watches.remove(watch) }
            }
        }
    }
}
