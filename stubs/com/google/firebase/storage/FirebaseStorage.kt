// Local stand-in for Firebase Storage: in-memory, for running the app and its tests here; not the real SDK.
package com.google.firebase.storage

import com.google.firebase.FirebaseApp

/** Only obtained, never used by the app: the stand-in holds no files. */
class FirebaseStorage private constructor() {
    companion object {
        @JvmStatic
        fun getInstance(): FirebaseStorage = FirebaseApp.getInstance().service(FirebaseStorage::class) { FirebaseStorage() }
    }
}
