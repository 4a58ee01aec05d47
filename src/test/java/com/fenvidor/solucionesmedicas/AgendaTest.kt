/*
 * UI tests of the Pagos and Citas sections of a patient's record, and of what the patient later
 * sees in their portal. Each test creates a doctor with one patient through AppDriver and drives
 * the screens by visible texts and field labels. It then checks the texts shown, the rows stored
 * in the cloud preferences under "<patient>:Pagos" or "<patient>:Citas", and the reminder work
 * kept under the appointment's id. The WorkManager clock is installed before each test, so
 * reminders can be brought due on demand.
 */
package com.fenvidor.solucionesmedicas

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.DatePickerDialog
import android.app.Notification
import android.app.NotificationManager
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import androidx.work.WorkInfo.State.CANCELLED
import androidx.work.WorkInfo.State.ENQUEUED
import androidx.work.WorkManager
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Payments and appointments in the record, the 15-minute reminder, and the patient's portal view. */
@RunWith(RobolectricTestRunner::class)
class AgendaTest : AppScreenTest() {
    /**
     * The day format the record shows, used to build expected texts and to find the date button.
     */
    private val day = DateTimeFormatter.ofPattern("dd/MM/yyyy")

    @Before fun useWorkClock() = AppDriver.useWorkClock()

    /**
     * States of every work entry under the unique name id.
     */
    private fun states(id: String) = WorkManager.getInstance(context).getWorkInfosForUniqueWork(id).get().map { it.state }
    /**
     * Each posted notification as "title | text".
     */
    private fun notices() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
        .map { it.extras.getString(Notification.EXTRA_TITLE) + " | " + it.extras.getString(Notification.EXTRA_TEXT) }
    /**
     * Opens the picker through the first on-screen text shaped like dd/MM/yyyy, taken to be the
     * form's date button, then sets the day and confirms.
     */
    private fun pickDay(date: LocalDate) {
        click(AppDriver.texts(rule).first { it.matches(Regex("\\d\\d/\\d\\d/\\d{4}")) }); AppDriver.pickDate(rule, date)
    }
    private fun addCharge(concept: String, value: String, date: LocalDate) {
        type("Concepto", concept); type("Valor", value); pickDay(date); click("Agregar")
    }
    /**
     * The confirm button is clicked inside the dialog, because the record also has buttons behind
     * it.
     */
    private fun pay(amount: String) { click("Abonar"); type("Valor a pagar", amount); AppDriver.clickInDialog(rule, "Registrar") }
    private fun addAppointment(reason: String, minutes: String, date: LocalDate) {
        type("Motivo", reason); type("Duración", minutes); pickDay(date); click("Agregar")
    }

    @Test
    fun chargeTakesInstallmentsKeepsThemWhenEditedIsPaidInFullAndDeleted() {
        val patient = AppDriver.doctorWithPatient(rule)
        click("Ana Torres"); click("Pagos")
        val due = LocalDate.now().minusDays(10)
        // "12.345" has three decimals, so the charge is refused as missing.
        addCharge("Consulta", "12.345", due)
        assertShows("Concepto y valor requeridos.")
        // Comma decimal; a due date 10 days ago makes the row overdue, so it shows "Vencido" and
        // counts in "Vencidos: 1".
        addCharge("Consulta", "120,50", due)
        assertShows("${due.format(day)} · 09:00  Consulta", "Abonado: $0.00 · Saldo: $120.50 · Vencido", "Pendiente",
            "Total: $120.50 · Abonado: $0.00 · Pendiente: $120.50", "Vencidos: 1")
        // 200 is more than the 120.50 balance, so the payment is refused.
        pay("200")
        assertShows("Ingresa un valor positivo, con hasta 2 decimales, que no supere el saldo y una fecha no futura.")
        // The payment date picker opens with its maxDate at or before now, so no future date can
        // be chosen.
        click("Fecha: ${LocalDate.now().format(day)}")
        assertTrue((ShadowDialog.getLatestDialog() as DatePickerDialog).datePicker.maxDate <= System.currentTimeMillis())
        ShadowDialog.getLatestDialog().dismiss()
        // 20 paid leaves 120.50 − 20 = 100.50.
        type("Valor a pagar", "20"); AppDriver.clickInDialog(rule, "Registrar")
        assertShows("Pago registrado. Revisa el estado de sincronización.", "Abonado: $20.00 · Saldo: $100.50 · Vencido", "Abonado", "Abono registrado")
        // A total of 10 would fall below the 20 already paid, so the edit is refused.
        click("Editar"); type("Valor", "10"); click("Listo")
        assertShows("No reduzcas el total por debajo de los pagos registrados.")
        // Raising the total to 150 keeps the 20 instalment: 150 − 20 = 130.00.
        type("Valor", "150"); click("Listo")
        assertShows("Abonado: $20.00 · Saldo: $130.00 · Vencido")
        // Paying the full balance adds a 130 instalment, which makes 150 paid and marks the row as
        // paid.
        click("Abonar"); click("Pagar saldo completo"); AppDriver.clickInDialog(rule, "Registrar")
        assertShows("Abonado: $150.00 · Saldo: $0.00", "Pagado", "Total: $150.00 · Abonado: $150.00 · Pendiente: $0.00")
        val row = JSONArray(prefs.getString("$patient:Pagos", "[]")).getJSONObject(0)
        // Instalments are stored in the order they were paid, and the row is flagged done.
        assertEquals(listOf(20.0, 130.0), (0 until 2).map { row.getJSONArray("installments").getJSONObject(it).getDouble("amount") })
        assertTrue(row.getBoolean("done"))
        // Deleting asks for confirmation and leaves an empty list stored, not a missing key.
        click("Eliminar"); AppDriver.clickInDialog(rule, "Eliminar")
        assertEquals("[]", prefs.getString("$patient:Pagos", null))
    }

    @Test
    fun appointmentAsksForNotificationsRemindsFifteenMinutesBeforeAndIsAttendedEditedAndDeleted() {
        val patient = AppDriver.doctorWithPatient(rule)
        click("Ana Torres"); click("Citas")
        // The first add asks for POST_NOTIFICATIONS; the permission is granted next, so the
        // reminder can post.
        click("Agregar")
        val activity = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).single()
        assertEquals(listOf(POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(AppDriver.context).grantPermissions(POST_NOTIFICATIONS)
        // A 5-minute duration is refused with the same message as a missing one.
        addAppointment("Control de peso", "5", LocalDate.now().plusDays(1))
        assertShows("Motivo y duración requeridos.")
        // Yesterday is refused, because appointments must lie in the future.
        addAppointment("Control de peso", "30", LocalDate.now().minusDays(1))
        assertShows("Selecciona una fecha y hora futuras.")
        // The picker sets only the day; the row shows 09:00 as its time.
        val due = LocalDate.now().plusDays(1).atTime(9, 0)
        addAppointment("Control de peso", "30", due.toLocalDate())
        assertShows("${due.format(day)} · 09:00  Control de peso", "Duración: 30 min", "Pendiente")
        val id = JSONArray(prefs.getString("$patient:Citas", "[]")).getJSONObject(0).getString("id")
        // 16 minutes before the appointment nothing has posted yet; 2 minutes later the clock has
        // passed the 15-minute mark, so exactly one notification is posted.
        AppDriver.advanceWork(Duration.between(LocalDateTime.now(), due.minusMinutes(16)))
        assertEquals(emptyList<String>(), notices())
        AppDriver.advanceWork(Duration.ofMinutes(2))
        assertEquals(listOf("En 15 minutos: Control de peso | Es el momento de revisar o registrar la cita"), notices())
        click("Atendida"); assertShows("Reabrir", "Atendida")
        click("Reabrir"); assertShows("Pendiente")
        click("Editar"); type("Duración", "45"); click("Listo")
        assertShows("Duración: 45 min")
        // After attending, reopening and editing, exactly one work entry remains under the id, and
        // it is still ENQUEUED.
        assertEquals(ENQUEUED, states(id).single())
        click("Eliminar"); AppDriver.clickInDialog(rule, "Eliminar")
        assertEquals("[]", prefs.getString("$patient:Citas", null))
        // Deleting the appointment cancels its reminder work.
        assertEquals(CANCELLED, states(id).single())
    }

    @Test
    fun patientPortalListsTheAppointmentsAndPaymentsWithTotals() {
        AppDriver.doctorWithPatient(rule)
        // The patient types this uid as the doctor's code.
        val doctorUid = CloudSession.doctorUid!!
        shadowOf(AppDriver.context).grantPermissions(POST_NOTIFICATIONS)
        click("Ana Torres"); click("Pagos")
        // Charges dated today are not overdue: 120.50 with 20 paid, plus an unpaid 30.
        addCharge("Consulta", "120,50", LocalDate.now()); pay("20")
        addCharge("Bioimpedancia", "30", LocalDate.now())
        click("Citas")
        val due = LocalDate.now().plusDays(3).atTime(9, 0)
        addAppointment("Control de peso", "30", due.toLocalDate())
        // The patient signs in with the cédula and provisional password that createPatient used.
        click("← Volver"); click("Cuenta"); click("Cerrar sesión"); click("Soy paciente")
        type("Cédula del paciente", "0102030405"); type("Código del médico (si lo conoces)", doctorUid)
        type("Contraseña provisional", "clave123"); click("Ingresar")
        // Pending is 120.50 + 30 − 20 = 130.50; "Fecha/hora" shows the LocalDateTime's own text,
        // with a T before 09:00.
        assertShows("4 · Citas y pagos", "Próxima cita", "Control de peso", "Fecha/hora: $due",
            "Abonado: $20.00", "Pendiente: $130.50", "Consulta", "$120.50", "$20.00 pagado", "Bioimpedancia", "$30.00")
    }
}
