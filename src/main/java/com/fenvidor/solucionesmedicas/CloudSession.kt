/*
 * Keeps the signed-in identity for Firebase-backed patient records and mirrors each patient's
 * tracking fields between Firestore and one local SharedPreferences file. Sign-in flows call
 * authorizeDoctor or authorizePatient. Both go through prepareIdentity, which wipes local
 * preferences, cached lab files and scheduled work whenever the stored uid changes. Remote
 * documents enter through applyTracking, which rewrites the patient's "id:field" keys while the
 * applying flag is raised, so the listener from track does not send them back. Other local edits
 * flow through that listener into the patient document's tracking map. The Compose-backed fields
 * let the UI recompose when status, identity or revision change.
 */
package com.fenvidor.solucionesmedicas

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.work.WorkManager
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldPath
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreSettings
import com.google.firebase.firestore.Source
import java.util.UUID
import org.json.JSONObject

object CloudSession {
    /**
     * Makes configure apply the Firestore settings once per process; Firestore only accepts
     * settings before it is first used.
     */
    private var configured = false
    var status by mutableStateOf("Conectando con Firebase…")
    /**
     * Bumped by applyTracking so that observers re-read the local preferences after a remote
     * update.
     */
    var revision by mutableIntStateOf(0)
    var doctorUid by mutableStateOf<String?>(null); private set
    /**
     * Set only by acceptDoctor, and cleared by authorizePatient and signOut; isDoctor depends on
     * it matching doctorUid.
     */
    var verifiedDoctorUid by mutableStateOf<String?>(null); private set
    var doctorName by mutableStateOf("Dr. Ramiro Ledesma"); private set
    /**
     * Plain field, not Compose state, so changing it does not recompose anything.
     */
    var patientId: String? = null
    /** The signed-in doctor's access record (doctorAccess/{uid}); empty for the clinic owner and patients. */
    val roleState = mutableStateOf(JSONObject())
    /**
     * Raised only inside applyTracking while the remote values are committed locally.
     */
    private var applying = false

    fun configure() {
        if (configured) return
        db.firestoreSettings = FirebaseFirestoreSettings.Builder()
            .setPersistenceEnabled(false).build()
        configured = true
    }

    val auth get() = FirebaseAuth.getInstance()
    val db get() = FirebaseFirestore.getInstance()
    /**
     * All three uids must agree. In a patient session doctorUid holds the linked doctor but
     * verifiedDoctorUid is null, so this returns false.
     */
    fun isDoctor() = auth.currentUser?.uid != null && auth.currentUser?.uid == doctorUid &&
            doctorUid == verifiedDoctorUid
    fun isAdmin() = isDoctor() && doctorUid == CLINIC_OWNER_UID
    fun prepareIdentity(context: Context, uid: String) {
        val prefs = context.getSharedPreferences(CLOUD_PREFS, Context.MODE_PRIVATE)
        // With no stored uid the owner uid counts as the previous identity, so the owner's first
        // sign-in skips the wipe.
        val previous = prefs.getString("__identity_uid", CLINIC_OWNER_UID)
        if (previous != uid) {
            // commit is synchronous, so the old identity's data is gone before the new uid is
            // written below.
            prefs.edit().clear().commit()
            java.io.File(context.cacheDir, "laboratorios").deleteRecursively()
            WorkManager.getInstance(context).cancelAllWork()
        }
        prefs.edit().putString("__identity_uid", uid).commit()
    }

    fun authorizeDoctor(context: Context, uid: String, done: (String?) -> Unit) {
        patientId = null
        if (uid == CLINIC_OWNER_UID) { acceptDoctor(uid, done, context, "Dr. Ramiro Ledesma"); return }
        // Source.SERVER skips the local cache, so an offline device gets the failure message
        // instead of a stale grant.
        db.collection("doctorAccess").document(uid).get(Source.SERVER)
            .addOnSuccessListener { snapshot ->
                val authorized = snapshot.getBoolean("enabled") == true &&
                    snapshot.getString("uid") == uid &&
                    snapshot.getString("seat") in listOf("1", "2", "3", "4", "5")
                // The whole access document becomes the role record that the UI reads.
                if (authorized) roleState.value = JSONObject(snapshot.data ?: emptyMap<String, Any?>())
                if (authorized) acceptDoctor(uid, done, context, snapshot.getString("name") ?: auth.currentUser?.email ?: "Médico")
                else done("Esta cuenta médica no está habilitada. Consulta con el administrador.")
            }
            .addOnFailureListener { done("No se pudo comprobar el acceso médico. Revisa Internet y las reglas de Firebase.") }
    }

    private fun acceptDoctor(uid: String, done: (String?) -> Unit, context: Context, name: String) {
        // Rejects the result if the signed-in user changed while the access check was in flight.
        if (auth.currentUser?.uid != uid) { done("La sesión cambió. Ingresa nuevamente."); return }
        prepareIdentity(context, uid)
        doctorUid = uid; verifiedDoctorUid = uid; doctorName = name; done(null)
    }
    fun authorizePatient(context: Context, uid: String, linkedDoctor: String) {
        // Throws IllegalArgumentException unless the caller is this uid and the linked doctor is a
        // different, non-blank uid.
        require(auth.currentUser?.uid == uid && linkedDoctor.isNotBlank() && linkedDoctor != uid)
        prepareIdentity(context, uid); doctorUid = linkedDoctor; verifiedDoctorUid = null; patientId = uid
    }
    /**
     * True only when the current user is the identity stored by prepareIdentity and the e-mail is
     * not in the patient domain; no user gives false.
     */
    fun reminderOwner(context: Context) = auth.currentUser?.uid?.let {
        it == context.getSharedPreferences(CLOUD_PREFS, Context.MODE_PRIVATE).getString("__identity_uid", CLINIC_OWNER_UID) &&
            auth.currentUser?.email?.endsWith("@pacientes.cyv.invalid") != true
    } ?: false
    /**
     * Path users/{doctorUid}/patients; with no doctorUid, error throws IllegalStateException
     * carrying the sign-in message.
     */
    fun records() = db.collection("users").document(doctorUid ?: error("Ingresa para abrir tus expedientes.")).collection("patients")

    fun applyTracking(context: Context, id: String, data: Map<String, Any?>) {
        val prefs = context.getSharedPreferences(CLOUD_PREFS, Context.MODE_PRIVATE)
        // The medication list is read before the wipe so reconciliation can compare the old list
        // with the new one.
        val previousMedication = prefs.getString("$id:Medicación", "[]")
        // Suppresses the upload listener while remote data is written locally.
        applying = true
        prefs.edit().apply {
            // Every key of this patient is removed first, so fields missing from the remote map
            // disappear locally; non-string values are dropped.
            prefs.all.keys.filter { it.startsWith("$id:") }.forEach { remove(it) }
            (data["tracking"] as? Map<*, *>)?.forEach { (field, value) ->
                if (field is String && value is String) putString("$id:$field", value)
            }
        }.commit()
        applying = false
        // Both sides default to "[]", so a patient with no medication on either side compares
        // empty to empty.
        reconcileMedicationReminders(
            context,
            id,
            previousMedication,
            prefs.getString("$id:Medicación", "[]")
        )
        revision++
    }

    fun track(context: Context): SharedPreferences.OnSharedPreferenceChangeListener {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { prefs, key ->
            if (!applying && isDoctor() && key != null && key.contains(':')) {
                // Splits at the first colon: "abc:Medicación" gives id "abc" and field
                // "Medicación".
                val id = key.substringBefore(':'); val field = key.substringAfter(':')
                status = "Guardando en la nube…"
                // A removed key reads as null and becomes FieldValue.delete(); FieldPath.of keeps
                // a field name with dots as a single segment.
                records().document(id)
                    .update(FieldPath.of("tracking", field), prefs.getString(key, null) ?: FieldValue.delete())
                    .addOnSuccessListener { status = "Guardado en la nube" }
                    .addOnFailureListener { status = "No se pudo guardar: ${it.localizedMessage}" }
            }
        }
        context.getSharedPreferences(CLOUD_PREFS, Context.MODE_PRIVATE)
            .registerOnSharedPreferenceChangeListener(listener)
        // SharedPreferences holds listeners weakly, so the caller must keep this reference and
        // unregister it later.
        return listener
    }

    /**
     * Missing or mistyped fields fall back to the Spanish placeholders, and a non-numeric age
     * becomes 0.
     */
    fun decode(id: String, data: Map<String, Any?>) = Patient(
        name = data["name"] as? String ?: "Paciente",
        age = (data["age"] as? Number)?.toInt() ?: 0,
        lastControl = data["lastControl"] as? String ?: "Sin control",
        cedula = data["cedula"] as? String ?: "",
        history = data["history"] as? String ?: "Sin antecedentes registrados",
        allergies = data["allergies"] as? String ?: "Sin alergias registradas",
        id = id,
        physician = data["physician"] as? String ?: "Tu médico tratante",
        specialty = data["specialty"] as? String ?: "Seguimiento clínico",
        diagnosis = data["diagnosis"] as? String ?: "Sin diagnóstico registrado",
        nextAssessment = data["nextAssessment"] as? String ?: "Por programar"
    )

    fun createPatient(context: Context, name: String, age: Int, cedula: String, password: String, done: (String?) -> Unit) {
        if (!isDoctor()) { done("Cuenta profesional requerida."); return }
        val creatorUid = auth.currentUser!!.uid
        val root = records()
        // A separate app instance creates the patient account without replacing the current session.
        val appName = "patient-${UUID.randomUUID()}"
        // A uniquely named secondary app signs in the new patient on its own auth instance and
        // leaves the doctor's session alone.
        val secondary = FirebaseApp.initializeApp(context, FirebaseApp.getInstance().options, appName)
        val patientAuth = FirebaseAuth.getInstance(secondary)
        // Example: cedula "123" with creator uid " AbC " gives the login "123.abc" in the patient
        // domain.
        patientAuth.createUserWithEmailAndPassword(patientLoginEmail(cedula, creatorUid), password)
            .addOnSuccessListener { result ->
                val uid = result.user!!.uid
                // The patient document id equals the new account's uid, the same id stored in
                // patientAccess.
                val doctor = root.document(uid)
                // The batch writes the patient record and the patientAccess link together, so
                // neither exists without the other.
                val batch = db.batch()
                batch.set(doctor, mapOf("name" to name, "age" to age, "cedula" to cedula, "lastControl" to "Nuevo", "tracking" to emptyMap<String, String>(), "patientUid" to uid))
                batch.set(db.collection("patientAccess").document(uid), mapOf("patientId" to uid, "doctorUid" to creatorUid))
                batch.commit().addOnSuccessListener {
                        patientAuth.signOut(); secondary.delete(); done(null)
                    }
                    .addOnFailureListener { error ->
                        result.user?.delete()?.addOnCompleteListener {
                            // Cleanup runs only after the orphaned account is deleted, whether or
                            // not that deletion succeeded.
                            patientAuth.signOut(); secondary.delete()
                            done("Registro incompleto: ${error.localizedMessage}. Revisa las reglas de Firebase.")
                        }
                    }
            }
            .addOnFailureListener { error ->
                patientAuth.signOut(); secondary.delete()
                done("No se pudo crear el acceso: ${error.localizedMessage}")
            }
    }

    fun signOut(context: Context) {
        BiometricAccess.disable(context)
        // Clears every identity field, so isDoctor and records fail until the next sign-in.
        auth.signOut(); patientId = null; doctorUid = null; verifiedDoctorUid = null; roleState.value = JSONObject()
        java.io.File(context.cacheDir, "laboratorios").deleteRecursively()
        // Clears all tracking keys and the stored identity uid, so the next sign-in starts from an
        // empty store.
        context.getSharedPreferences(CLOUD_PREFS, Context.MODE_PRIVATE).edit().clear().commit()
        WorkManager.getInstance(context).cancelAllWork()
    }
}

/**
 * One preferences file shared by identity, tracking sync and reminder ownership.
 */
const val CLOUD_PREFS = "cv_tracking_cloud"
/**
 * Compared in authorizeDoctor and isAdmin, and used as the default stored identity.
 */
const val CLINIC_OWNER_UID = "wPaYnWh9mWaYqPkQl1wo3IAdcZk1"

/** The sign-in e-mail of a patient: the cédula under the doctor's code, in the patient domain. */
fun patientLoginEmail(cedula: String, doctorCode: String) = "$cedula.${doctorCode.trim().lowercase()}@pacientes.cyv.invalid"
