// Local stand-in for Firebase (core): in-memory, for running the app and its tests here; not the real SDK.
package com.google.firebase

import android.content.Context
import kotlin.reflect.KClass

/** Configuration of an app. The stand-in talks to no project, so it carries no settings. */
class FirebaseOptions internal constructor()

/**
 * A named app. Services (auth, firestore, storage) keep one instance per app; the default app is
 * created on the first [getInstance] call.
 */
class FirebaseApp private constructor(private val name: String, val options: FirebaseOptions) {
    private val services = HashMap<KClass<*>, Any>()

    /** Drops this app and its service instances; a later lookup by the same name creates a new one. */
    fun delete() {
        synchronized(apps) { if (apps[name] === this) apps.remove(name) }
        synchronized(services) { services.clear() }
    }

    @Suppress("UNCHECKED_CAST")
    internal fun <T : Any> service(type: KClass<T>, create: () -> T): T =
        synchronized(services) { services.getOrPut(type, create) as T }

    companion object {
        private const val DEFAULT_NAME = "[DEFAULT]"
        private val apps = HashMap<String, FirebaseApp>()

        @JvmStatic
        fun getInstance(): FirebaseApp =
            synchronized(apps) { apps.getOrPut(DEFAULT_NAME) { FirebaseApp(DEFAULT_NAME, FirebaseOptions()) } }

        /** Like the real one, fails with IllegalStateException when the name is already taken. */
        @JvmStatic
        fun initializeApp(context: Context, options: FirebaseOptions, name: String): FirebaseApp = synchronized(apps) {
            check(name !in apps) { "FirebaseApp name $name already exists!" }
            FirebaseApp(name, options).also { apps[name] = it }
        }
    }
}
