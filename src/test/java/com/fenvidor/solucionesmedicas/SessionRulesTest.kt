package com.fenvidor.solucionesmedicas

import android.os.Looper
import com.google.firebase.auth.FirebaseAuth
import com.fenvidor.solucionesmedicas.data.FirebaseRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** FirebaseRepository and the session rules. */
@RunWith(RobolectricTestRunner::class)
class SessionRulesTest : AppScreenTest() {
    @Test
    fun firebaseRepositoryNeedsASessionThenSavesAndListens() {
        var saved: Result<Unit>? = null
        FirebaseRepository.savePatient("p1", mapOf("name" to "Ana")) { saved = it }
        assertEquals("Sesión requerida", saved!!.exceptionOrNull()!!.message)
        assertNull(FirebaseRepository.listenPatients({}, {}))
        val uid = AppDriver.await(FirebaseAuth.getInstance().createUserWithEmailAndPassword("repo@clinica.test", "secreto1")).user!!.uid
        FirebaseAuth.getInstance().signOut()
        var signIn: Result<String>? = null
        FirebaseRepository.signIn("repo@clinica.test", "mala123") { signIn = it }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(signIn!!.isFailure)
        FirebaseRepository.signIn("repo@clinica.test", "secreto1") { signIn = it }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(uid, signIn!!.getOrThrow())
        FirebaseRepository.savePatient("p1", mapOf("name" to "Ana", "id" to "otro")) { saved = it }
        var rows = emptyList<Map<String, Any?>>()
        val registration = FirebaseRepository.listenPatients({ rows = it }, { throw it })!!
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(saved!!.isSuccess)
        assertEquals(listOf(mapOf("name" to "Ana", "id" to "p1")), rows)
        registration.remove()
    }

    @Test
    fun sessionIdentityRulesLoginEmailAndIdentitySwitch() {
        assertTrue(validSessionIdentity("d", null, null, "d", "d"))
        assertTrue(validSessionIdentity("p", "p", "p", "d", null))
        assertFalse(validSessionIdentity(null, null, null, null, null))
        assertFalse(validSessionIdentity("d", null, null, "d", null))
        assertFalse(validSessionIdentity("p", "p", "p", "p", null))
        assertFalse(validSessionIdentity("p", "otro", "p", "d", null))
        assertEquals(patientLoginEmail("0102030405", "AbC"), patientLoginEmail("0102030405", "abc"))
        assertNotEquals(patientLoginEmail("0102030405", "abc"), patientLoginEmail("0102030405", "abd"))
        assertTrue(patientLoginEmail("0102030405", "abc").endsWith("@pacientes.cyv.invalid"))
        prefs.edit().putString("p1:notes", "[1]").commit()
        CloudSession.prepareIdentity(context, "uid-a")
        prefs.edit().putString("p1:notes", "[2]").commit()
        CloudSession.prepareIdentity(context, "uid-a")
        assertEquals("[2]", prefs.getString("p1:notes", null))
        CloudSession.prepareIdentity(context, "uid-b")
        assertNull(prefs.getString("p1:notes", null))
        assertEquals("uid-b", prefs.getString("__identity_uid", null))
    }
}
