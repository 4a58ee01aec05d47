// Local stand-in for Firebase Firestore field values: in-memory, for running the app and its tests here; not the real SDK.
package com.google.firebase.firestore

import com.google.firebase.Timestamp

/** Markers written in place of a value: the time of the write, or removal of the field (updates only). */
sealed class FieldValue {
    internal object Delete : FieldValue()
    internal object ServerTimestamp : FieldValue()

    companion object {
        @JvmStatic
        fun delete(): FieldValue = Delete

        @JvmStatic
        fun serverTimestamp(): FieldValue = ServerTimestamp
    }
}

/** A field name path whose parts are taken literally, so dots in a name do not nest. */
class FieldPath private constructor(internal val segments: List<String>) {
    companion object {
        @JvmStatic
        fun of(vararg fieldNames: String): FieldPath {
            require(fieldNames.isNotEmpty() && fieldNames.none { it.isEmpty() }) { "Invalid field path: ${fieldNames.toList()}" }
            return FieldPath(fieldNames.toList())
        }

        internal fun parse(dotted: String) = of(*dotted.split('.').toTypedArray())
    }
}

/** Immutable bytes. */
class Blob private constructor(private val bytes: ByteArray) : Comparable<Blob> {
    fun toBytes(): ByteArray = bytes.copyOf()

    override fun compareTo(other: Blob) = java.util.Arrays.compareUnsigned(bytes, other.bytes)

    override fun equals(other: Any?) = other is Blob && bytes.contentEquals(other.bytes)

    override fun hashCode() = bytes.contentHashCode()

    companion object {
        @JvmStatic
        fun fromBytes(bytes: ByteArray) = Blob(bytes.copyOf())
    }
}

/** Marks an absent field in lookups, apart from a stored null. */
internal object MissingField

/**
 * A deep copy of [value] in stored form: integers become Long, floats Double, serverTimestamp()
 * a [Timestamp] of now. Unsupported values, and delete() where it is not allowed, fail with
 * IllegalArgumentException.
 */
internal fun normalize(value: Any?, allowDelete: Boolean = false): Any? = when (value) {
    // Only these types and the maps, lists and markers below are taken; Dates, GeoPoints, document
    // references and plain objects, which the real SDK accepts, fail here.
    null, is Boolean, is String, is Long, is Double, is Timestamp, is Blob -> value
    is Int, is Short, is Byte -> (value as Number).toLong()
    is Float -> value.toDouble()
    is Map<*, *> -> value.entries.associateTo(LinkedHashMap<String, Any?>()) { (key, item) ->
        require(key is String && key.isNotEmpty()) { "Map keys must be non-empty strings, found: $key" }
        key to normalize(item)
    }
    is List<*> -> value.map { normalize(it) }
    // Takes the local clock when the write is built, while the real SDK uses the server's time
    // and, by default, reads of the pending write give null.
    FieldValue.ServerTimestamp -> Timestamp.now()
    FieldValue.Delete -> value.also { require(allowDelete) { "FieldValue.delete() can only be used as a top-level field of update()" } }
    else -> throw IllegalArgumentException("Unsupported value type: ${value.javaClass.name}")
}

@Suppress("UNCHECKED_CAST")
internal fun normalizeMap(data: Map<String, Any?>) = normalize(data) as Map<String, Any?>

/** A deep copy of nested maps and lists; other stored values are immutable. */
internal fun copyValue(value: Any?): Any? = when (value) {
    is Map<*, *> -> value.entries.associateTo(LinkedHashMap<Any?, Any?>()) { (key, item) -> key to copyValue(item) }
    is List<*> -> value.map(::copyValue)
    else -> value
}

private fun rank(value: Any?) = when (value) {
    null -> 0
    is Boolean -> 1
    is Number -> 2
    is Timestamp -> 3
    is String -> 4
    is Blob -> 5
    is List<*> -> 6
    else -> 7
}

/** Orders stored values: first by type (null, booleans, numbers, timestamps, strings, blobs, …), then by value. */
internal fun compareFieldValues(a: Any?, b: Any?): Int {
    val byType = rank(a).compareTo(rank(b))
    if (byType != 0) return byType
    // Lists and maps tie here, while the real SDK orders them by their contents.
    return when (a) {
        is Boolean -> a.compareTo(b as Boolean)
        is Number -> a.toDouble().compareTo((b as Number).toDouble())
        is Timestamp -> a.compareTo(b as Timestamp)
        is String -> a.compareTo(b as String)
        is Blob -> a.compareTo(b as Blob)
        else -> 0
    }
}
