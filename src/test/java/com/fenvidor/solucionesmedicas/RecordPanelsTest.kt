/*
 * Exercises the pediatric and sports panels of a patient record through the UI and checks what
 * they write to preferences. It then signs in as the patient to confirm that the portal shows the
 * same record without any edit controls. Values are typed with comma or dot decimals and saved
 * through the dialog's Guardar button. They are read back from the "$id:field" JSON arrays.
 * Another doctor's data is written straight into preferences, and the panel picks it up once
 * CloudSession.revision is bumped.
 */
package com.fenvidor.solucionesmedicas

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Pediatrics and sports in the record, and what the patient portal shows of the record. */
@RunWith(RobolectricTestRunner::class)
class RecordPanelsTest : AppScreenTest() {
    /**
     * Read once per test, so the dates picked and the date labels asserted agree as long as the
     * day does not change mid-test.
     */
    private val today = LocalDate.now()
    private val shown = DateTimeFormatter.ofPattern("dd/MM/yyyy")

    private fun save() = AppDriver.clickInDialog(rule, "Guardar")
    /**
     * Parses the stored JSON array for one record field into its objects; a missing key reads as
     * "[]" and gives an empty list.
     */
    private fun stored(id: String, field: String) = JSONArray(prefs.getString("$id:$field", "[]")).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    @Test
    fun pediatricControlsShowWhoZScoresAndChartsAndOnlyOwnControlsChange() {
        val id = AppDriver.doctorWithPatient(rule)
        click("Ana Torres"); click("Pediatría")
        assertShows("Sin controles pediátricos registrados.")
        // No sex or birth date is chosen yet, so the first validation message appears even though
        // weight and length are filled.
        click("Nuevo control"); type("Peso (kg)", "12"); type("Longitud o talla (cm)", "77,6"); save()
        assertShows("Selecciona sexo, nacimiento y control válidos. Se admiten pacientes desde el nacimiento hasta los 14 años (antes de cumplir 15).")
        // A six-year-old whose length is still marked as lying is refused, because past five years
        // the control needs standing height.
        click("Niño"); click("Nacimiento: seleccionar"); AppDriver.pickDate(rule, today.minusYears(6)); save()
        assertShows("Para mayores de 5 años registra la talla de pie.")
        // 487 days are 16 months exactly (days / 30.4375), the table's own row.
        val birth = today.minusDays(487)
        click("Nacimiento: ${today.minusYears(6).format(shown)}"); AppDriver.pickDate(rule, birth)
        // With an age now in range, a zero weight trips the unit check instead.
        type("Peso (kg)", "0"); save()
        assertShows("Revisa peso en kg y longitud/talla en cm.")
        type("Peso (kg)", "12"); save()
        // BMI is 12 / 0.776² = 19.93, and 16 months reads as 1 year and 4.0 months. BMI-for-age
        // gets no z at this age because its reference starts at 61 months.
        assertShows("Control guardado. Revisa el estado de sincronización.", "Curvas niños", "Peso para la edad (kg) · hasta 10 años",
            "Longitud/talla para la edad (cm)", "IMC para la edad (kg/m²) · desde 61 meses", "Niño · nacimiento: ${birth.format(shown)}",
            "Edad: 1 años · 4.0 meses", "Peso: 12.0 kg · Longitud acostado: 77.6 cm", "IMC: 19.93 kg/m²",
            "Peso/edad: Z ≈ 1.19 · P ≈ 88.3", "Longitud-talla/edad: Z ≈ -1.01 · P ≈ 15.6",
            "IMC/edad: referencia 5–19 años disponible desde los 61 meses en esta versión.", "Propio: editar o borrar")
        // A control another doctor saved: an 8-year-old (2922 days, 96 months) measured standing.
        val other = JSONObject().put("id", "otro").put("sex", "boys").put("date", today.minusDays(30).toString())
            .put("birth", today.minusDays(30 + 2922).toString()).put("weight", 25.0).put("height", 127.0).put("lying", false).put("registeredByUid", "otro-medico")
        // Appended after the own control; its registeredByUid differs from the signed-in doctor,
        // which makes it a collaborator's control.
        prefs.edit().putString("$id:pediatrics", JSONArray(prefs.getString("$id:pediatrics", "[]")).put(other).toString()).commit()
        // The assertions that follow rely on this bump for the open panel to show the injected
        // control.
        CloudSession.revision++
        assertShows("Edad: 8 años · 0.0 meses", "IMC: 15.50 kg/m²", "Peso/edad: Z ≈ -0.12 · P ≈ 45.4", "Longitud-talla/edad: Z ≈ -0.05 · P ≈ 48.1",
            "IMC/edad: Z ≈ -0.16 · P ≈ 43.6", "Corrección directa como colaborador")
        // Only the own control offers Editar; the typed 12,4 replaces its weight while its length
        // stays 77.6.
        click("Editar"); type("Peso (kg)", "12,4"); save()
        assertShows("Peso: 12.4 kg · Longitud acostado: 77.6 cm")
        click("Eliminar"); AppDriver.clickInDialog(rule, "Borrar")
        // Deletion removed the own control and kept the collaborator's, whose card offers no
        // Editar button.
        assertEquals(listOf("otro"), stored(id, "pediatrics").map { it.getString("id") })
        assertFalse(AppDriver.shows(rule, "Editar"))
    }

    @Test
    fun sportsControlsValidateThenShowLatestSummaryTrendAndHistory() {
        val id = AppDriver.doctorWithPatient(rule)
        click("Inicio"); click("Deportistas"); click("Ana Torres")
        assertShows("Sin controles deportivos registrados.")
        // The sport is still empty, so its message comes first.
        click("Nuevo control deportivo"); type("FC en reposo (lpm)", "58"); save()
        assertShows("Escribe el deporte.")
        type("Deporte", "Natación"); type("FC en reposo (lpm)", "58.5"); save()
        assertShows("Frecuencia cardiaca: ingresa un número entero de lpm.")
        // A muscle mass of 71 kg above a weight of 70.5 kg is refused.
        type("FC en reposo (lpm)", "58"); type("Peso (kg)", "70,5"); type("Masa muscular medida (kg)", "71"); save()
        assertShows("La masa muscular no puede superar el peso corporal.")
        // Clearing the muscle value removes that fault, and this control is saved two weeks back.
        type("Masa muscular medida (kg)", ""); type("Objetivo", "Bajar marca")
        click("Fecha: ${today.format(shown)}"); AppDriver.pickDate(rule, today.minusDays(14)); save()
        assertShows("Control guardado en este dispositivo. Revisa el estado de sincronización.")
        // A new control starts from the latest sport and goal.
        click("Nuevo control deportivo")
        // Sport and goal are not typed again: the new form carries them over from the latest
        // control.
        mapOf("Peso (kg)" to "69", "Masa muscular medida (kg)" to "33,25", "Grasa corporal medida (%)" to "15", "Entrenamiento (h/semana)" to "6",
            "Control" to "Bioimpedancia", "Notas" to "Buen estado").forEach { (label, value) -> type(label, value) }
        save()
        // The summary is today's control. Weight goes from 70.5 to 69, a change of −1.5 kg, and
        // the stored muscle mass of 33.25 kg shows as 33.3.
        assertShows("Último control · ${today.format(shown)}", "Objetivo: Bajar marca", "2 controles · Natación",
            "Últimas 2 mediciones (máximo 30) · último valor: 69.0 kg", "Cambio entre el primer y último control: -1.5 kg",
            "Método/equipo: Bioimpedancia", "Buen estado", "Masa muscular medida (kg): 33.3", today.minusDays(14).format(shown))
        // The boolean from shows is ignored. The heart-rate chart then lists only the first
        // control, the only one with a rate.
        AppDriver.shows(rule, "Resumen"); click("FC en reposo (lpm)")
        assertShows("Últimas 1 mediciones (máximo 30) · último valor: 58.0 lpm")
        // Editing the note keeps the measures as stored, not as shown.
        AppDriver.shows(rule, "Nuevo control deportivo"); click("Editar"); type("Notas", "Semana de descarga"); save()
        assertShows("Semana de descarga")
        // Storage still holds 33.25 exactly, so editing the note did not write back the rounded
        // 33.3 shown on screen.
        assertEquals(33.25, stored(id, "sports").single { it.optString("note") == "Semana de descarga" }.getDouble("muscle"), 0.0)
        AppDriver.shows(rule, "Nuevo control deportivo"); click("Eliminar"); AppDriver.clickInDialog(rule, "Eliminar")
        // The first Eliminar belongs to today's control, so only the two-week-old one remains.
        assertShows("Control eliminado en este dispositivo. Revisa el estado de sincronización.", "1 controles · Natación")
        assertEquals(listOf(today.minusDays(14).toString()), stored(id, "sports").map { it.getString("date") })
    }

    @Test
    fun patientPortalShowsTheRecordReadOnly() {
        val id = AppDriver.doctorWithPatient(rule)
        val doctorUid = CloudSession.doctorUid!!
        // Four panels are written straight into preferences, and settle lets the sync run before
        // the doctor signs out and the patient signs in.
        prefs.edit().putString("$id:weight", """[{"date":"2024-03-01","weight":74.0}]""")
            .putString("$id:notes", """[{"id":"n1","date":"2024-03-01","text":"Buena adherencia"}]""")
            .putString("$id:isak", """[{"id":"i1","date":"2024-03-01","profile":"somatotype","heightCm":170.18,"weightKg":64,"tricepsMm":10,"subscapularMm":10,"supraspinaleMm":10,"calfSkinfoldMm":10,"armFlexedCm":32,"calfGirthCm":36,"humerusBreadthCm":7,"femurBreadthCm":9.5}]""")
            .putString("$id:sports", """[{"id":"s1","date":"2024-03-01","sport":"Natación","weight":70.5}]""").commit()
        AppDriver.settle(rule)
        click("Cuenta"); click("Cerrar sesión"); click("Soy paciente")
        type("Cédula del paciente", "0102030405"); type("Código del médico (si lo conoces)", doctorUid)
        type("Contraseña provisional", "clave123"); click("Ingresar")
        assertShows("Buena adherencia", "2024-03-01 · 74.0 kg", "Progreso registrado: 74.0 kg")
        // The portal lists the note and the weight but none of the doctor's editing actions.
        assertFalse(AppDriver.shows(rule, "Guardar nota") || AppDriver.shows(rule, "Editar"))
        click("Mis evaluaciones antropométricas")
        assertShows("Endomorfia: 3.1", "X: -0.50 · Y: 5.15")
        assertFalse(AppDriver.shows(rule, "Nueva evaluación") || AppDriver.shows(rule, "Editar"))
        click("← Volver al portal"); click("Seguimiento deportivo")
        assertShows("Último control · 01/03/2024", "Últimas 1 mediciones (máximo 30) · último valor: 70.5 kg")
        assertFalse(AppDriver.shows(rule, "Nuevo control deportivo") || AppDriver.shows(rule, "Editar"))
    }
}
