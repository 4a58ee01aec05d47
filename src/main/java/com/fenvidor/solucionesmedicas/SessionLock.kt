/*
 * Keeps the app-wide lock flag and the open patient's uid in Compose state, so screens reading
 * them recompose on change, and checks that a signed-in uid fits exactly one of two session
 * shapes.
 */
package com.fenvidor.solucionesmedicas

import androidx.compose.runtime.mutableStateOf

/**
 * The protected session: unlocked once a doctor or patient has signed in (or passed the biometric
 * check), locked again on sign-out and, with biometrics enabled, whenever the app stops.
 */
object SessionLock {
    val unlockedState = mutableStateOf(false)
    /** The uid of the patient whose portal is open; null in a doctor session. */
    val patientState = mutableStateOf<String?>(null)

    fun setUnlocked(unlocked: Boolean) { unlockedState.value = unlocked }
}

/**
 * A doctor session has no patient and a doctor uid verified as the signed-in uid; a patient session
 * names the signed-in uid as the patient and links another, unverified doctor.
 */
fun validSessionIdentity(uid: String?, sessionPatient: String?, patientId: String?, doctorUid: String?, verifiedDoctorUid: String?): Boolean {
    if (uid == null) return false
    val doctor = sessionPatient == null && patientId == null && doctorUid == uid && verifiedDoctorUid == uid
    // For example, uid, session patient and patient id all "p" with doctor "d" and no verified
    // doctor passes as a patient session, while a doctor uid of "p" fails both shapes.
    val patient = sessionPatient == uid && patientId == uid && !doctorUid.isNullOrBlank() && doctorUid != uid && verifiedDoctorUid == null
    return doctor || patient
}
