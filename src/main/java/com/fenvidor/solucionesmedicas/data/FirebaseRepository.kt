/*
 * Wraps the Firebase Auth, Firestore and Storage singletons, each fetched lazily on first use,
 * behind callback-style calls. Sign-in reports the signed-in uid. Saving and listening both place
 * patient documents under users/{uid}/patients, so they need an active session: without one,
 * saving fails and listening returns null.
 */
package com.fenvidor.solucionesmedicas.data

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.storage.FirebaseStorage

object FirebaseRepository {
    val auth: FirebaseAuth by lazy { FirebaseAuth.getInstance() }
    val db: FirebaseFirestore by lazy { FirebaseFirestore.getInstance() }
    val storage: FirebaseStorage by lazy { FirebaseStorage.getInstance() }

    fun signIn(email: String, password: String, onResult: (Result<String>) -> Unit) {
        auth.signInWithEmailAndPassword(email, password).addOnCompleteListener { task ->
            if (task.isSuccessful) {
                onResult(Result.success(auth.currentUser?.uid ?: ""))
            } else onResult(Result.failure(task.exception ?: IllegalStateException("No se pudo iniciar sesión")))
        }
    }

    fun savePatient(patientId: String, data: Map<String, Any?>, onResult: (Result<Unit>) -> Unit) {
        val uid = auth.currentUser?.uid ?: return onResult(Result.failure(IllegalStateException("Sesión requerida")))
        // set without merge options replaces the whole stored document with data.
        db.collection("users").document(uid).collection("patients").document(patientId)
            .set(data)
            .addOnSuccessListener { onResult(Result.success(Unit)) }
            .addOnFailureListener { onResult(Result.failure(it)) }
    }

    /**
     * Callers keep the returned registration and remove it to stop receiving updates.
     */
    fun listenPatients(onChange: (List<Map<String, Any?>>) -> Unit, onError: (Exception) -> Unit): ListenerRegistration? {
        val uid = auth.currentUser?.uid ?: return null
        return db.collection("users").document(uid).collection("patients")
            .addSnapshotListener { snap, err ->
                if (err != null) return@addSnapshotListener onError(err)
                // Each row is the document's fields plus "id" set to the document id, overriding
                // any stored "id" field; a null snapshot yields an empty list.
                val rows = snap?.documents?.map { d -> (d.data ?: emptyMap()) + ("id" to d.id) } ?: emptyList()
                onChange(rows)
            }
    }
}
