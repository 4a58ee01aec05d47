/*
 * Covers doctor and patient sign-in through the login screens, plus a direct check of the
 * conditions under which CloudSession grants the doctor role. Accounts are created with
 * FirebaseAuth, and access documents are written straight to doctorAccess. Because
 * CloudSession.authorizeDoctor answers through a callback on the main looper, tests idle the
 * looper before they read its answer.
 */
package com.fenvidor.solucionesmedicas

import android.os.Looper
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Doctor and patient sign-in, their refusals and password recovery. */
@RunWith(RobolectricTestRunner::class)
class LoginTest : AppScreenTest() {
    /**
     * The refusal shown whenever an account fails the doctor grant.
     */
    private val denied = "Esta cuenta médica no está habilitada. Consulta con el administrador."

    @Test
    fun doctorWithGrantReachesShellAndAccountShowsName() {
        AppDriver.createDoctor("medico@clinica.test", "secreto1", "Dra. Ana Pérez")
        AppDriver.signInDoctor(rule, "medico@clinica.test", "secreto1")
        assertTrue(screen().containsAll(listOf("Inicio", "Pacientes", "Agenda", "Cuenta")))
        click("Cuenta")
        assertTrue(screen().contains("Dra. Ana Pérez"))
    }

    @Test
    fun doctorGrantNeedsEnabledMatchingUidAndSeat() {
        val auth = FirebaseAuth.getInstance()
        // Each call creates a new account, which becomes the signed-in user. It writes its access
        // document only when grant is given, built from the new uid.
        fun tryGrant(email: String, grant: ((String) -> Map<String, Any>)?): String? {
            val uid = AppDriver.await(auth.createUserWithEmailAndPassword(email, "secreto1")).user!!.uid
            grant?.let { AppDriver.await(CloudSession.db.collection("doctorAccess").document(uid).set(it(uid))) }
            // Starts at "pending", so a callback that never ran cannot be mistaken for a grant
            // (null).
            var result: String? = "pending"
            CloudSession.authorizeDoctor(context, uid) { result = it }
            shadowOf(Looper.getMainLooper()).idle()
            return result
        }
        assertEquals(denied, tryGrant("a@clinica.test", null))
        // Every case but the last breaks exactly one condition: seat "6", enabled false, or a uid
        // other than the account's own.
        assertEquals(denied, tryGrant("b@clinica.test") { mapOf("enabled" to true, "uid" to it, "seat" to "6") })
        assertEquals(denied, tryGrant("c@clinica.test") { mapOf("enabled" to false, "uid" to it, "seat" to "1") })
        assertEquals(denied, tryGrant("d@clinica.test") { mapOf("enabled" to true, "uid" to "otro", "seat" to "1") })
        // An enabled grant whose uid matches and whose seat is "5" passes; null means no refusal,
        // and the session then holds the doctor role.
        assertNull(tryGrant("e@clinica.test") { mapOf("enabled" to true, "uid" to it, "seat" to "5") })
        assertTrue(CloudSession.isDoctor())
    }

    @Test
    fun loginRefusesWithoutGrantWrongPasswordAndIncompleteData() {
        AppDriver.await(FirebaseAuth.getInstance().createUserWithEmailAndPassword("sin@clinica.test", "secreto1"))
        FirebaseAuth.getInstance().signOut()
        AppDriver.signInDoctor(rule, "sin@clinica.test", "secreto1")
        // A refused account is signed out again, so a refusal leaves no current user.
        assertTrue(screen().contains(denied))
        assertNull(CloudSession.auth.currentUser)
        type("Contraseña médica", "incorrecta"); click("Ingresar")
        assertTrue(screen().any { it.startsWith("No se pudo ingresar. Verifica las credenciales") })
        // A five-character password fails the completeness check before any sign-in is tried.
        type("Contraseña médica", "corta"); click("Ingresar")
        assertTrue(screen().contains("Completa los datos. La contraseña debe tener al menos 6 caracteres."))
    }

    @Test
    fun patientWithoutAccessOrShortCedulaIsRefused() {
        val auth = FirebaseAuth.getInstance()
        // The patient's sign-in email comes from the cédula and the clinic owner's uid, so the
        // account exists but no record has been enabled for it.
        AppDriver.await(auth.createUserWithEmailAndPassword(patientLoginEmail("0999999999", CLINIC_OWNER_UID), "clave123"))
        auth.signOut()
        AppDriver.launch(); AppDriver.settle(rule)
        click("Soy paciente")
        type("Cédula del paciente", "0999999999"); type("Contraseña provisional", "clave123"); click("Ingresar")
        assertTrue(screen().contains("Tu médico aún no habilitó tu expediente."))
        assertNull(auth.currentUser)
        // A nine-digit cédula counts as incomplete, even with the earlier eight-character password
        // still typed.
        type("Cédula del paciente", "099999999"); click("Ingresar")
        assertTrue(screen().contains("Completa los datos. La contraseña debe tener al menos 6 caracteres."))
    }

    @Test
    fun passwordRecoveryChecksTheEmailAndReportsTheAnswer() {
        AppDriver.createDoctor("medico@clinica.test", "secreto1", "Dra. Ana Pérez")
        AppDriver.launch(); AppDriver.settle(rule)
        click("Soy médico"); click("¿Olvidaste tu contraseña?")
        val sent = "Si el correo corresponde a una cuenta, recibirás el enlace. Revisa también correo no deseado."
        type("Correo", "no-es-correo"); click("Enviar")
        assertTrue(screen().contains("Escribe un correo válido de la cuenta médica."))
        type("Correo", "medico@clinica.test"); click("Enviar")
        assertTrue(screen().contains(sent))
        type("Correo", "nadie@clinica.test"); click("Enviar")
        // The known and the unknown address get the same answer, so the reply does not show
        // whether an account exists.
        assertTrue(screen().contains(sent))
    }
}
