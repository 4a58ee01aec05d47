// Local stand-in for Firebase Timestamp: in-memory, for running the app and its tests here; not the real SDK.
package com.google.firebase

/** A point in time (seconds and nanoseconds since the epoch), compared and ordered by value. */
class Timestamp(val seconds: Long, val nanoseconds: Int) : Comparable<Timestamp> {
    init {
        require(nanoseconds in 0..999_999_999) { "Timestamp nanoseconds out of range: $nanoseconds" }
    }

    override fun compareTo(other: Timestamp) =
        compareValuesBy(this, other, Timestamp::seconds, Timestamp::nanoseconds)

    override fun equals(other: Any?) =
        other is Timestamp && other.seconds == seconds && other.nanoseconds == nanoseconds

    override fun hashCode() = 31 * seconds.hashCode() + nanoseconds

    override fun toString() = "Timestamp(seconds=$seconds, nanoseconds=$nanoseconds)"

    companion object {
        @JvmStatic
        fun now(): Timestamp {
            val instant = java.time.Instant.now()
            return Timestamp(instant.epochSecond, instant.nano)
        }
    }
}
