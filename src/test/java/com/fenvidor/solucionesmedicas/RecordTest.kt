/*
 * Drives the record screen of a seeded patient through the clinical profile, notes, weekly weight
 * controls, the 3D evolution window and ISAK assessments. It checks both the messages on screen
 * and what lands in preferences or the cloud record. Each test opens the patient from the list,
 * types into labelled fields and confirms with buttons or dialog buttons. Stored arrays are read
 * back as raw JSON. When a test writes preferences directly, it bumps CloudSession.revision so the
 * open screen shows the change.
 */
package com.fenvidor.solucionesmedicas

import androidx.activity.ComponentActivity
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The patient record: profile, notes, weekly weight, evolution window and ISAK. */
@RunWith(RobolectricTestRunner::class)
class RecordTest : AppScreenTest() {
    /**
     * Read once; the dates picked and the labels asserted are both built from it.
     */
    private val today = LocalDate.now()
    private val shown = DateTimeFormatter.ofPattern("dd/MM/yyyy")

    /**
     * Returns the raw JSON array for one field, or an empty array when the key is absent.
     */
    private fun stored(id: String, field: String) = JSONArray(prefs.getString("$id:$field", "[]"))

    @Test
    fun clinicalProfileSavesHistoryAndAllergiesToThePatientDocument() {
        val id = AppDriver.doctorWithPatient(rule)
        click("Ana Torres")
        type("Antecedentes médicos", "Hipertensión desde 2019"); type("Alergias y medicamentos", "Penicilina")
        // Profile fields go to the cloud document read through CloudSession.records(), not to the
        // per-field preferences.
        click("Guardar en la nube")
        assertShows("Expediente guardado en la nube.")
        val document = AppDriver.await(CloudSession.records().document(id).get())
        assertEquals("Hipertensión desde 2019", document.getString("history"))
        assertEquals("Penicilina", document.getString("allergies"))
        click("← Volver"); click("Ana Torres")
        assertShows("Hipertensión desde 2019", "Penicilina")
    }

    @Test
    fun clinicalNotesAreAddedEditedAndDeletedNewestFirst() {
        val id = AppDriver.doctorWithPatient(rule)
        click("Ana Torres")
        // A note of whitespace only is not stored.
        type("Nota clínica", "   "); click("Guardar nota")
        assertEquals(0, stored(id, "notes").length())
        type("Nota clínica", "Primera nota"); click("Guardar nota")
        type("Nota clínica", "Segunda nota"); click("Guardar nota")
        // The later note is drawn above the earlier one.
        assertTrue(screen().indexOf("Segunda nota") in 0 until screen().indexOf("Primera nota"))
        // Editar acts on the first card, which is the newest note, and the card is then marked
        // Nota editada.
        click("Editar"); type("Nota", "Segunda nota corregida"); AppDriver.clickInDialog(rule, "Guardar")
        assertShows("Segunda nota corregida", "Nota editada")
        // Deleting the first card removes the edited second note.
        click("Eliminar"); AppDriver.clickInDialog(rule, "Eliminar")
        assertEquals(listOf("Primera nota"), stored(id, "notes").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("text") } })
        type("Nota clínica", "a".repeat(10_005)); click("Guardar nota")
        // The new note sits at index 1 because storage appends in creation order while the screen
        // lists newest first. Text beyond 10,000 characters is cut, so 10,005 becomes 10,000.
        assertEquals(10_000, stored(id, "notes").getJSONObject(1).getString("text").length)
    }

    @Test
    fun weeklyWeightKeepsOneControlPerDateWithHistoryAndDailyChart() {
        val id = AppDriver.doctorWithPatient(rule)
        click("Ana Torres"); click("Evolución")
        val start = "Inicio del tratamiento (AAAA-MM-DD)"
        // Tomorrow is refused as a treatment start; the field takes ISO yyyy-MM-dd.
        type(start, today.plusDays(1).toString()); click("Guardar inicio del tratamiento")
        assertShows("Ingresa una fecha de inicio válida, no futura.")
        type(start, "2024-01-15"); click("Guardar inicio del tratamiento")
        assertShows("Inicio del tratamiento guardado.")
        assertEquals("2024-01-15", prefs.getString("$id:treatmentStart", null))
        val bad = "Revisa los valores: peso y medidas positivos, grasa hasta 100% y masa muscular no mayor al peso."
        val weight = "Peso (kg) · obligatorio"
        // Each row has one fault: zero weight, 101% fat, or 80 kg of muscle over a 72,5 kg weight.
        // All three fields are retyped on each pass, so the loop ends with 72,5 kg and 28%.
        listOf(listOf("0", "", ""), listOf("72,5", "101", ""), listOf("72,5", "28", "80")).forEach { (w, fat, muscle) ->
            type(weight, w); type("Grasa corporal (%)", fat); type("Masa muscular (kg)", muscle)
            click("GUARDAR CONTROL"); assertShows(bad)
        }
        // Only the muscle value changes, to 30 kg, which makes today's control valid.
        type("Masa muscular (kg)", "30"); click("GUARDAR CONTROL")
        assertShows("Control guardado. Revisa el estado de sincronización.")
        // A second control on the same date is refused until the date moves one week back.
        type(weight, "74"); click("GUARDAR CONTROL")
        assertShows("Ya existe un control en esa fecha. Edítalo o elige otra fecha.")
        click("Fecha: ${today.format(shown)}"); AppDriver.pickDate(rule, today.minusDays(7))
        click("GUARDAR CONTROL")
        // There are now two controls: 74 kg a week ago and 72.5 kg today, a change of 72.5 − 74 =
        // −1.5 kg. The fat and muscle fields still held 28 and 30, so the second control stored
        // them too.
        assertShows("Último peso registrado: 72.5 kg", "Cambio en el periodo mostrado: -1.5 kg", "Peso: 74.0 kg", "Grasa corporal: 28.0 %", "Masa muscular: 30.0 kg")
        // The avatar card above lists the controls; only the panel draws the chart.
        assertEquals(1, screen().count { it.startsWith("Último peso registrado") })
        // The first card is today's control; lowering it to 71 makes the change 71 − 74 = −3.0 kg.
        click("Editar"); type(weight, "71"); AppDriver.clickInDialog(rule, "ACTUALIZAR CONTROL")
        assertShows("Peso: 71.0 kg", "Cambio en el periodo mostrado: -3.0 kg")
        // Deletion asks first and names the date. Confirming leaves only the week-old control.
        click("Eliminar"); assertShows("Se eliminará el registro del ${today.format(shown)}.")
        AppDriver.clickInDialog(rule, "Eliminar")
        assertEquals(listOf(today.minusDays(7).toString()), stored(id, "weight").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("date") } })
        // A measurement stored as text, not a number, still lets its control be edited.
        prefs.edit().putString("$id:weight", """[{"date":"${today.minusDays(7)}","weight":74.0,"waist":"82 cm"}]""").commit()
        // The bump lets the screen read the new row; a waist stored as text must not block opening
        // the control for editing.
        CloudSession.revision++
        click("Editar"); assertShows("Editar control", "Control seleccionado. Modifica los campos de arriba.")
    }

    @Test
    fun evolutionWindowShowsAvatarCurveAndNotesAndBackReturns() {
        val id = AppDriver.doctorWithPatient(rule)
        // Stored as after editing the oldest control: it moves to the end of the list.
        prefs.edit().putString("$id:weight", """[{"date":"2024-02-16","weight":76.0},{"date":"2024-02-23","weight":74.0},{"date":"2024-03-01","weight":74.0},{"date":"2024-03-08","weight":72.5},{"date":"2024-02-09","weight":78.0}]""")
            .putString("$id:notes", """[{"id":"n1","date":"2024-03-08","text":"Buena adherencia"}]""").commit()
        CloudSession.revision++
        click("Inicio"); click("Evolución 3D"); click("Ana Torres")
        assertEquals(listOf("2024-03-08 · 72.5 kg", "2024-03-01 · 74.0 kg", "2024-02-23 · 74.0 kg", "2024-02-16 · 76.0 kg"),
            screen().filter { Regex("""\d{4}-\d\d-\d\d · .+ kg""").matches(it) })
        assertShows("Evolución corporal 3D", "Ana Torres", "Último peso registrado: 72.5 kg", "Cambio en el periodo mostrado: -1.5 kg",
            "2024-03-08 · 72.5 kg", "2024-03-01 · 74.0 kg", "Notas de evolución", "Buena adherencia")
        // Both the on-screen back button and the system back, sent through the resumed activity's
        // dispatcher, must return to the patient picker.
        click("← Volver")
        assertTrue(screen().contains("Selecciona un paciente"))
        click("Ana Torres")
        (ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).single() as ComponentActivity).onBackPressedDispatcher.onBackPressed()
        AppDriver.settle(rule)
        assertTrue(screen().contains("Selecciona un paciente"))
    }

    @Test
    fun isakAssessmentsForEachProfileWithSomatotypeEditAndDelete() {
        val id = AppDriver.doctorWithPatient(rule)
        click("Inicio"); click("ISAK"); click("Ana Torres")
        assertShows("Sin evaluaciones ISAK registradas.")
        click("Nueva evaluación")
        // An out-of-range height is refused with a message naming that field.
        type("Estatura (cm)", "350"); AppDriver.clickInDialog(rule, "Guardar")
        assertShows("Revisa Estatura (cm): usa un valor positivo y la unidad indicada.")
        mapOf("Estatura (cm)" to "170,18", "Peso (kg)" to "64", "Pliegue tríceps (mm)" to "10", "Pliegue subescapular (mm)" to "10",
            "Pliegue supraespinal (mm)" to "10", "Pliegue pantorrilla medial (mm)" to "10", "Perímetro brazo flexionado y contraído (cm)" to "0,5",
            "Perímetro máximo pantorrilla (cm)" to "36", "Diámetro biepicondilar húmero (cm)" to "7", "Diámetro biepicondilar fémur (cm)" to "9.5"
        ).forEach { (label, value) -> type(label, value) }
        AppDriver.clickInDialog(rule, "Guardar")
        assertShows("Los perímetros corregidos de brazo y pantorrilla deben ser positivos.")
        // Arm girth of 0,5 cm less the 10 mm triceps skinfold went negative; 32 cm clears that
        // fault.
        type("Perímetro brazo flexionado y contraído (cm)", "32")
        // A date after today (the day changed with the form open) is refused.
        click(today.format(shown))
        val picker = ShadowDialog.getLatestDialog() as android.app.DatePickerDialog
        val tomorrow = today.plusDays(1)
        // Calling the listener directly puts tomorrow into the form without going through the
        // picker's own controls.
        shadowOf(picker).onDateSetListenerCallback.onDateSet(picker.datePicker, tomorrow.year, tomorrow.monthValue - 1, tomorrow.dayOfMonth)
        picker.dismiss(); AppDriver.clickInDialog(rule, "Guardar")
        assertShows("La fecha no puede ser futura.")
        // With today's date the ten measures give the somatotype RecordRulesTest computes: 3.1,
        // 5.4 and 2.6, with X −0.50 and Y 5.15.
        click(tomorrow.format(shown)); AppDriver.pickDate(rule, today); AppDriver.clickInDialog(rule, "Guardar")
        assertShows("Evaluación guardada. Revisa el estado de sincronización.", "Somatotipo · 10 medidas", "10/10 medidas · Registro completo",
            "Endomorfia: 3.1", "Mesomorfia: 5.4", "Ectomorfia: 2.6", "Somatocarta · coordenadas X/Y", "X: -0.50 · Y: 5.15")
        listOf("Restringido · 21 medidas" to "Perímetro cintura (cm)", "Completo · 43 medidas" to "Perímetro cabeza (cm)").forEach { (chip, field) ->
            click("Nueva evaluación"); click(chip); type(field, "56"); AppDriver.clickInDialog(rule, "Guardar")
        }
        assertShows("1/21 medidas · Registro parcial", "1/43 medidas · Registro parcial", "Somatotipo no disponible: completa y revisa sus 10 medidas.")
        // The list is lazy: back at its top, the first card's buttons come first.
        val top = { AppDriver.shows(rule, "Nueva evaluación") }
        top(); click("Editar"); type("Notas", "Pretemporada"); AppDriver.clickInDialog(rule, "Guardar")
        assertShows("Pretemporada", "Endomorfia: 3.1")
        // The edited record moved last in storage; the first card is now the restricted one.
        top(); click("Eliminar"); AppDriver.clickInDialog(rule, "Eliminar")
        // Deleting the restricted card leaves the full record and the edited somatotype, in that
        // storage order.
        assertEquals(listOf("full", "somatotype"), stored(id, "isak").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("profile") } })
        top(); click("Ver todas las medidas")
        // The measures stay hidden until this toggle, whose label then turns to Ocultar medidas.
        assertShows("Perímetro cabeza (cm): 56.0", "Ocultar medidas")
    }
}
