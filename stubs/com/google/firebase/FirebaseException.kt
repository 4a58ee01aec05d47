// Local stand-in for Firebase (core exceptions): in-memory, for running the app and its tests here; not the real SDK.
package com.google.firebase

/** Base of every Firebase failure. */
open class FirebaseException(message: String) : Exception(message)

/** A network failure. The in-memory stand-in never raises it; callers only test for it. */
class FirebaseNetworkException(message: String) : FirebaseException(message)

/** Too many requests. The in-memory stand-in never raises it; callers only test for it. */
class FirebaseTooManyRequestsException(message: String) : FirebaseException(message)
