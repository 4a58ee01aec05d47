/*
 * Schedules medication and vaccine reminders through the record's tabs and then advances the
 * WorkManager clock to see whether notifications post. It checks the stored rows under
 * "$patient:Medicación" and "$patient:Vacunas" and the state of each reminder's unique work, which
 * is named by the reminder's id. The work clock is installed before every test so that advanceWork
 * can move time relative to now. Remote edits arrive through the cloud document followed by
 * settle. Notifications are compared as "title | text" strings.
 */
package com.fenvidor.solucionesmedicas

import android.app.Notification
import android.app.NotificationManager
import android.app.TimePickerDialog
import android.content.DialogInterface
import androidx.work.WorkInfo.State.CANCELLED
import androidx.work.WorkInfo.State.ENQUEUED
import androidx.work.WorkManager
import com.google.firebase.firestore.FieldPath
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Medication reminders, vaccine and semaglutide/tirzepatide doses, with their workers run. */
@RunWith(RobolectricTestRunner::class)
class RemindersTest : AppScreenTest() {
    /**
     * Runs before each test, so all work scheduled in it follows the test clock.
     */
    @Before fun useWorkClock() = AppDriver.useWorkClock()

    /**
     * Fetches the unique work named by a reminder's id. Cancelled runs stay listed, which is why
     * states are filtered below.
     */
    private fun work(id: String) = WorkManager.getInstance(context).getWorkInfosForUniqueWork(id).get()
    private fun states(id: String) = work(id).map { it.state }
    private fun notices() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
        .map { it.extras.getString(Notification.EXTRA_TITLE) + " | " + it.extras.getString(Notification.EXTRA_TEXT) }
    private fun row(key: String) = JSONArray(prefs.getString(key, "[]")).getJSONObject(0)
    /**
     * Advances from now to due, shifted by the given minutes: −1 stops just short of the due time
     * and 1 goes just past it.
     */
    private fun until(due: LocalDateTime, minutes: Long) = AppDriver.advanceWork(Duration.between(LocalDateTime.now(), due).plusMinutes(minutes))

    @Test
    fun medicationReminderPostsItsTitleAtTheDueTimeThenFrequencyDoseEndAndDelete() {
        val patient = AppDriver.doctorWithPatient(rule)
        click("Ana Torres"); click("Medicación")
        type("Medicamento", "Metformina"); type("Dosis e indicaciones", "850 mg con el desayuno")
        val due = LocalDate.now().plusDays(2).atTime(7, 30)
        // The date chip starts at tomorrow and the time chip at 09:00; the time dialog sets 07:30.
        click("Fecha: ${LocalDate.now().plusDays(1)}"); AppDriver.pickDate(rule, due.toLocalDate())
        click("Hora: 09:00")
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(7, 30); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        click("Diario"); click("Guardar y programar recordatorio")
        val id = row("$patient:Medicación").getString("id")
        // due is stored as an ISO local date-time with the chosen day and time.
        assertEquals(due.toString(), row("$patient:Medicación").getString("due"))
        assertShows("Recordatorio programado sin depender de la app.", "Recordatorio: Diario", "Recordatorio activo",
            "Próximo aviso: %02d/%02d/%d 07:30".format(due.dayOfMonth, due.monthValue, due.year))
        until(due, -1)
        // Nothing posts one minute before due. One minute after, the notice carries the medication
        // as its title and the dose as its text.
        assertEquals(emptyList<String>(), notices())
        until(due, 1)
        assertTrue(notices().toString(), "Metformina | 850 mg con el desayuno" in notices())
        // After firing, the daily reminder has exactly one enqueued run for its id.
        assertEquals(listOf(ENQUEUED), states(id).filter { it == ENQUEUED })
        click("Cambiar frecuencia"); AppDriver.clickInDialog(rule, "Semanal"); AppDriver.clickInDialog(rule, "Guardar frecuencia")
        assertShows("Frecuencia actualizada: Semanal.", "Recordatorio: Semanal")
        assertEquals("weekly", row("$patient:Medicación").getString("frequency"))
        click("Marcar tomado")
        // Marking a dose on a weekly reminder counts it and keeps the work enqueued.
        assertShows("Dosis registrada. El recordatorio semanal sigue activo.", "Dosis realizadas: 1")
        assertTrue(ENQUEUED in states(id))
        click("Finalizar recordatorio")
        assertShows("Recordatorios finalizados")
        // Ending the reminder cancels every run for the id; deleting it then leaves the stored
        // list as [].
        assertTrue(states(id).all { it == CANCELLED })
        click("Eliminar")
        assertEquals("[]", prefs.getString("$patient:Medicación", null))
    }

    @Test
    fun onceMedicationIsMarkedTakenAndDeletingCancelsItsReminder() {
        val patient = AppDriver.doctorWithPatient(rule)
        click("Ana Torres"); click("Medicación")
        // With only a title typed, each reminder uses the form's default date, time and the once
        // frequency.
        type("Medicamento", "Amoxicilina"); click("Guardar y programar recordatorio")
        type("Medicamento", "Ibuprofeno"); click("Guardar y programar recordatorio")
        val (first, second) = JSONArray(prefs.getString("$patient:Medicación", "[]")).let { listOf(it.getJSONObject(0), it.getJSONObject(1)) }
        assertShows("Recordatorio: Una vez", "Pendiente")
        // Marcar tomado acts on the first row, whose done flag turns true.
        click("Marcar tomado")
        assertTrue(row("$patient:Medicación").getBoolean("done"))
        assertShows("Aplicado")
        click("Eliminar"); click("Eliminar")
        assertEquals("[]", prefs.getString("$patient:Medicación", null))
        // Both works end cancelled, and passing the first due time posts nothing.
        assertTrue((states(first.getString("id")) + states(second.getString("id"))).all { it == CANCELLED })
        until(LocalDateTime.parse(first.getString("due")), 1)
        assertEquals(emptyList<String>(), notices())
    }

    @Test
    fun vaccineTabKeepsItsOwnListAndPostsItsReminder() {
        val patient = AppDriver.doctorWithPatient(rule)
        click("Ana Torres"); click("Vacunas")
        assertShows("Vacunas · Semaglutide / Tirzepatida", "Vacuna o medicamento", "Dosis, lote o indicaciones")
        // The vaccine tab offers no frequency chips and writes its own key, leaving the medication
        // key absent.
        assertFalse(AppDriver.shows(rule, "Diario"))
        type("Vacuna o medicamento", "Tirzepatida 2,5 mg"); type("Dosis, lote o indicaciones", "Lote T-7")
        click("Guardar y programar recordatorio")
        assertEquals("Tirzepatida 2,5 mg", row("$patient:Vacunas").getString("title"))
        assertEquals(null, prefs.getString("$patient:Medicación", null))
        until(LocalDateTime.parse(row("$patient:Vacunas").getString("due")), 1)
        // The vaccine notice uses a generic title and text instead of the entered name or lot.
        assertEquals(listOf("Recordatorio pendiente | Tienes un pendiente programado en C & V Soluciones Médicas."), notices())
        click("Marcar aplicado")
        assertShows("Tirzepatida 2,5 mg", "Lote T-7", "Aplicado")
        click("Eliminar")
        assertEquals("[]", prefs.getString("$patient:Vacunas", null))
    }

    @Test
    fun remoteMedicationChangesRescheduleOrCancelTheReminder() {
        val patient = AppDriver.doctorWithPatient(rule)
        val doc = CloudSession.records().document(patient)
        val due = LocalDate.now().plusDays(1).atTime(8, 0)
        // Writes a JSON array into tracking.Medicación of the patient document, then settles so
        // the sync applies it locally.
        fun remote(json: String) { AppDriver.await(doc.update(FieldPath.of("tracking", "Medicación"), json)); AppDriver.settle(rule) }
        remote("""[{"id":"m1","title":"Losartán","detail":"50 mg","due":"$due","frequency":"daily","done":false}]""")
        // The first remote row leaves unique work m1 with one enqueued run.
        val first = work("m1").single { it.state == ENQUEUED }.id
        remote("""[{"id":"m1","title":"Losartán 50","detail":"50 mg","due":"$due","frequency":"daily","done":false}]""")
        // A title-only change keeps the same enqueued work id, yet the notice that later fires
        // shows the new title.
        assertEquals(first, work("m1").single { it.state == ENQUEUED }.id)
        click("Ana Torres"); click("Medicación")
        assertShows("Losartán 50", "Recordatorio: Diario")
        until(due, 1)
        assertEquals(listOf("Losartán 50 | 50 mg"), notices())
        remote("""[{"id":"m1","title":"Losartán 50","detail":"50 mg","due":"$due","frequency":"daily","done":true}]""")
        // A remote done flag leaves no enqueued run for m1.
        assertTrue(states("m1").none { it == ENQUEUED })
    }
}
