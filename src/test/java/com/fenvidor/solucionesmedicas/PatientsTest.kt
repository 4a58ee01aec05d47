/*
 * Drives the app through its screens to check three flows: a patient signing in to the read-only
 * portal after a doctor recorded a note, the validation of the new-record form, and the two-way
 * sync between local preferences and the patient's cloud document. Each test starts from
 * AppDriver.doctorWithPatient or a newly created doctor. The returned id and the doctor uid later
 * select the document or sign the patient in. Sync is checked only after AppDriver.settle, so each
 * write or remote update is followed by it before asserting.
 */
package com.fenvidor.solucionesmedicas

import com.google.firebase.firestore.FieldPath
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** New patients, the patient portal and the two-way sync. */
@RunWith(RobolectricTestRunner::class)
class PatientsTest : AppScreenTest() {
    @Test
    fun patientSignsInWithCedulaAndSeesWhatTheDoctorRecorded() {
        val patientId = AppDriver.doctorWithPatient(rule)
        // Read before signing out, because after the doctor's session ends the patient types this
        // uid as the doctor code.
        val doctorUid = CloudSession.doctorUid!!
        click("Ana Torres")
        type("Nota clínica", "Control de presión estable"); click("Guardar nota")
        click("← Volver"); click("Cuenta"); click("Cerrar sesión")
        assertTrue(screen().contains("Elige tu acceso"))
        click("Soy paciente")
        type("Cédula del paciente", "0102030405"); type("Código del médico (si lo conoces)", doctorUid)
        type("Contraseña provisional", "clave123"); click("Ingresar")
        // The portal session must land on the same record id the doctor created, and it must not
        // count as a doctor session.
        assertEquals(patientId, CloudSession.patientId)
        assertShows("Cuenta directa del paciente", "Control de presión estable")
        assertFalse(CloudSession.isDoctor())
    }

    @Test
    fun newPatientFormRefusesBadDataAndTheListShowsTheNewPatient() {
        AppDriver.createDoctor("medico@clinica.test", "secreto1", "Dra. Ana Pérez")
        AppDriver.signInDoctor(rule, "medico@clinica.test", "secreto1")
        click("Pacientes"); click("Nueva historia clínica")
        click("Guardar"); assertTrue(screen().contains("Escribe el nombre del paciente."))
        type("Nombre completo", "Luis Mora"); type("Edad", "41"); type("Cédula", "1102030405"); type("Contraseña provisional", "123")
        // Name, age and cédula are valid by now, so the three-character provisional password is
        // the only fault left and the six-character minimum refuses it.
        click("Guardar"); assertTrue(screen().contains("La contraseña provisional debe tener al menos 6 caracteres."))
        type("Contraseña provisional", "clave123"); click("Guardar")
        assertTrue(screen().containsAll(listOf("Luis Mora", "41 años · Cédula 1102030405")))
        // The form opens empty again: the name shows only in the list behind it.
        click("Nueva historia clínica")
        assertEquals(1, screen().count { it == "Luis Mora" })
    }

    @Test
    fun localEditsUploadAndRemoteTrackingAppliesLocally() {
        val id = AppDriver.doctorWithPatient(rule)
        val doc = FirebaseFirestore.getInstance().collection("users").document(CloudSession.doctorUid!!).collection("patients").document(id)
        // A direct write to the notes key acts as a local edit; after settle the same JSON text
        // must appear under tracking.notes in the cloud document.
        prefs.edit().putString("$id:notes", "[]").commit()
        AppDriver.settle(rule)
        assertEquals("[]", (AppDriver.await(doc.get()).get("tracking") as Map<*, *>)["notes"])
        // Taken before the remote change, so the later comparison proves the incoming update
        // raised the revision.
        val revision = CloudSession.revision
        AppDriver.await(doc.update(FieldPath.of("tracking", "weight"), """[{"date":"2026-01-05","weight":70.5}]"""))
        AppDriver.settle(rule)
        assertEquals("""[{"date":"2026-01-05","weight":70.5}]""", prefs.getString("$id:weight", null))
        assertTrue(CloudSession.revision > revision)
    }
}
