package com.fenvidor.solucionesmedicas

import android.content.Context
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import androidx.lifecycle.Lifecycle
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

/** Shell navigation, clinic overview and account. */
@RunWith(RobolectricTestRunner::class)
class ShellTest : AppScreenTest() {
    @Test
    fun shellSwitchesScreensAndSectionOpensRecordOnItsTab() {
        AppDriver.doctorWithPatient(rule)
        click("Agenda"); assertTrue(screen().contains("Agenda de la clínica"))
        click("Cuenta"); assertTrue(screen().contains("Cerrar sesión"))
        click("Inicio"); click("Pediatría")
        assertTrue(screen().contains("Selecciona un paciente"))
        click("Ana Torres")
        assertShows("Pediatría · V0.14")
        click("← Volver")
        assertTrue(screen().contains("Selecciona un paciente"))
        click("Inicio"); click("Gestión integral deportiva"); click("Ana Torres")
        assertShows("Sin controles deportivos registrados.")
        click("← Volver"); click("Inicio"); click("Especialidades más consultadas")
        assertTrue(screen().contains("Nueva historia clínica") && !screen().contains("Selecciona un paciente"))
    }

    @Test
    fun clinicOverviewListsAppointmentsAndChargesAndOpensTheAgendaTab() {
        val id = AppDriver.doctorWithPatient(rule)
        prefs.edit().putString("$id:Citas", """[{"id":"c1","title":"Control mensual","value":"Revisión","due":"2030-01-10T10:00"}]""")
            .putString("$id:Pagos", """[{"id":"p1","title":"Consulta inicial","value":"40","paid":0,"due":"2030-01-10"}]""").commit()
        CloudSession.revision++
        click("Agenda")
        assertTrue(AppDriver.shows(rule, "Control mensual") && AppDriver.shows(rule, "Consulta inicial") && AppDriver.shows(rule, "Pendiente"))
        AppDriver.click(rule, "Ana Torres")
        assertShows("Agenda", "Atendida")
    }

    @Test
    fun accountChangesPasswordSharesReconnectsAndSignsOut() {
        AppDriver.createDoctor("medico@clinica.test", "secreto1", "Dra. Ana Pérez")
        AppDriver.signInDoctor(rule, "medico@clinica.test", "secreto1")
        click("Cuenta"); click("Cambiar mi contraseña")
        fun change(current: String, new: String, confirm: String): List<String> {
            type("Contraseña actual", current); type("Nueva contraseña", new); type("Confirmar nueva contraseña", confirm)
            click("Guardar nueva contraseña"); return screen()
        }
        assertTrue(change("secreto1", "nuevaclave", "otraclave1").contains("Las contraseñas nuevas no coinciden."))
        assertTrue(change("secreto12", "secreto12", "secreto12").contains("Elige una contraseña distinta a la actual."))
        assertTrue(change("malaclave", "nuevaclave", "nuevaclave").contains("No se pudo comprobar la contraseña actual. Revísala y comprueba tu conexión."))
        assertTrue(change("secreto1", "nuevaclave", "nuevaclave").contains("Contraseña actualizada. Usa la nueva contraseña en tu próximo ingreso."))
        click("Compartir aplicación")
        for (i in 1..300) { if (screen().none { it == "Preparando instalador…" }) break; Thread.sleep(100); AppDriver.settle(rule) }
        val started = shadowOf(context as android.app.Application).nextStartedActivity
        assertTrue(started?.action == Intent.ACTION_CHOOSER || screen().contains("No se pudo compartir. Puedes enviar el APK que descargaste."))
        CloudSession.status = "Sin conexión"
        click("Reconectar con la nube")
        assertTrue(screen().contains("Sincronizado con la nube"))
        prefs.edit().putString("p1:notes", "[]").commit()
        click("Cerrar sesión")
        assertTrue(screen().contains("Elige tu acceso"))
        assertTrue(prefs.all.isEmpty())
        assertTrue(AppDriver.await(FirebaseAuth.getInstance().signInWithEmailAndPassword("medico@clinica.test", "nuevaclave")).user != null)
    }

    @Test
    fun biometricsEnableRelockOnStopAndDisableOnSignOut() {
        Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java)).apply {
            setCanAuthenticate(true); setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        }
        AppDriver.createDoctor("medico@clinica.test", "secreto1", "Dra. Ana Pérez")
        val scenario = AppDriver.signInDoctor(rule, "medico@clinica.test", "secreto1")
        click("Cuenta")
        assertTrue(screen().contains("Activar ingreso con huella"))
        click("Activar ingreso con huella")
        // What a successful enable stores; the prompt itself can't be passed here.
        context.getSharedPreferences("cv_biometric", Context.MODE_PRIVATE).edit().putString("uid", CloudSession.auth.currentUser!!.uid).commit()
        // A picker open keeps the session unlocked; leaving the app otherwise relocks it.
        scenario.onActivity { it.startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*"), 7) }
        scenario.moveToState(Lifecycle.State.CREATED); scenario.moveToState(Lifecycle.State.RESUMED)
        assertTrue(SessionLock.unlockedState.value)
        scenario.onActivity { shadowOf(it).receiveResult(shadowOf(it).nextStartedActivityForResult.intent, 0, null) }
        scenario.moveToState(Lifecycle.State.CREATED); scenario.moveToState(Lifecycle.State.RESUMED)
        AppDriver.settle(rule)
        assertFalse(SessionLock.unlockedState.value)
        assertTrue(screen().contains("Ingresar con biometría"))
        CloudSession.signOut(context)
        assertFalse(BiometricAccess.enabled(context))
    }
}
