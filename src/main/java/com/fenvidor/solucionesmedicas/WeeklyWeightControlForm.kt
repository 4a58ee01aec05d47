package com.fenvidor.solucionesmedicas

import android.app.DatePickerDialog
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

/**
 * Entry form for one weekly weight control. All field values come from the caller as state, so
 * they survive recomposition and can be preset for editing. `editing` holds the date string of the
 * entry being changed, or null for a new one. The date serves as each entry's identity throughout
 * save.
 */
@Composable
internal fun WeeklyWeightControlForm(
    context: Context,
    entries: List<JSONObject>,
    weight: MutableState<String>,
    waist: MutableState<String>,
    hip: MutableState<String>,
    fat: MutableState<String>,
    muscle: MutableState<String>,
    date: MutableState<LocalDate>,
    note: MutableState<String>,
    error: MutableState<String>,
    editing: MutableState<String?>,
    rows: MutableState<JSONArray>,
    preferences: SharedPreferences,
    key: String,
    format: DateTimeFormatter,
) {
    // Accepts a comma as the decimal mark, so " 72,5 " gives 72.5. Blank or non-numeric text gives
    // null.
    fun number(value: String): Double? = value.trim().replace(',', '.').toDoubleOrNull()
    fun save() {
        val w = number(weight.value)
        // Optional measurements with their upper limits
        val optional = listOf(
            Triple("waist", waist.value, 500.0),
            Triple("hip", hip.value, 500.0),
            Triple("fat", fat.value, 100.0),
            Triple("muscle", muscle.value, 500.0),
        )
        // A blank optional field passes. A filled one must parse to a finite value above 0 and at
        // most its limit. For example, fat "120" or hip "abc" makes this true, while hip "" does
        // not.
        val bad = optional.any { (_, value, max) -> value.isNotBlank() && number(value).let { it == null || !it.isFinite() || it <= 0 || it > max } }
        // A blank muscle field counts as 0.0, so it never fails the muscle-versus-weight check.
        // Weight 70 with muscle 72 is rejected, and so is any date after today.
        if (date.value.isAfter(LocalDate.now()) || w == null || !w.isFinite() || w <= 0 || w > 500 || bad || (number(muscle.value) ?: 0.0) > w) {
            error.value = "Revisa los valores: peso y medidas positivos, grasa hasta 100% y masa muscular no mayor al peso."
            return
        }
        // A date clash counts only against another entry. Re-saving an edited entry under its own
        // date passes, but moving it onto another entry's date is refused.
        if (entries.any { it.getString("date") == date.value.toString() && it.getString("date") != editing.value }) {
            error.value = "Ya existe un control en esa fecha. Edítalo o elige otra fecha."
            return
        }
        // With `editing` null, no entry matches, so a fresh object is built.
        val original = entries.firstOrNull { it.getString("date") == editing.value }
        // Copying through toString keeps keys this form does not set and leaves the object in
        // `entries` untouched.
        val entry = original?.let { JSONObject(it.toString()) } ?: JSONObject()
        entry.put("date", date.value.toString()).put("weight", w).put("note", note.value.trim())
        // Clearing a measurement while editing removes that key instead of keeping the old stored
        // value.
        optional.forEach { (field, value, _) -> if (value.isBlank()) entry.remove(field) else entry.put(field, number(value)) }
        val updated = JSONArray()
        // Drops the row being edited before the new version is appended, so an edited entry moves
        // to the end of the array. With `editing` null, no row has a null date string, so every
        // row is kept.
        for (i in 0 until rows.value.length()) if (rows.value.optJSONObject(i)?.optString("date") != editing.value) updated.put(rows.value.get(i))
        updated.put(entry)
        // If the write is refused, the typed values stay and persist's message is shown instead.
        if (!persist(preferences, key, error, rows, updated)) return
        // Resets the form to a new entry for today. The success text below then reuses the error
        // slot.
        editing.value = null; date.value = LocalDate.now(); weight.value = ""; waist.value = ""; hip.value = ""; fat.value = ""; muscle.value = ""; note.value = ""; error.value = ""
        error.value = "Control guardado. Revisa el estado de sincronización."
    }
    // Sets a decimal keyboard but does not filter what is typed; all checking happens in save.
    @Composable fun field(value: String, update: (String) -> Unit, label: String) = OutlinedTextField(value, update, Modifier.fillMaxWidth(), label = { Text(label) }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true)
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(if (editing.value == null) "Nuevo control" else "Editar control", style = MaterialTheme.typography.titleMedium)
        OutlinedButton({ showWeeklyWeightDatePicker(context) { date.value = it } }) { Text("Fecha: ${date.value.format(format)}") }
        field(weight.value, { weight.value = it }, "Peso (kg) · obligatorio")
        Text("Medidas opcionales", style = MaterialTheme.typography.titleSmall)
        field(waist.value, { waist.value = it }, "Cintura (cm)")
        field(hip.value, { hip.value = it }, "Cadera (cm)")
        field(fat.value, { fat.value = it }, "Grasa corporal (%)")
        field(muscle.value, { muscle.value = it }, "Masa muscular (kg)")
        // Each change is cut to its first 2,000 characters, so pasted text longer than that is
        // truncated.
        OutlinedTextField(note.value, { note.value = it.take(2_000) }, Modifier.fillMaxWidth(), label = { Text("Nota breve (opcional)") }, minLines = 2)
        Button(::save) { Text(if (editing.value == null) "GUARDAR CONTROL" else "ACTUALIZAR CONTROL") }
        // Discards unsaved changes only; stored rows are not touched.
        if (editing.value != null) TextButton({ editing.value = null; date.value = LocalDate.now(); weight.value = ""; waist.value = ""; hip.value = ""; fat.value = ""; muscle.value = ""; note.value = ""; error.value = "" }) { Text("Cancelar edición") }
        // Shows both validation errors and the save confirmation, since both go through this
        // state.
        if (error.value.isNotBlank()) Text(error.value)
    }
}

// Only the doctor's session writes; the stored list and the shown rows change together.
internal fun persist(preferences: SharedPreferences, key: String, message: MutableState<String>, rows: MutableState<JSONArray>, next: JSONArray): Boolean {
    // For any other session, nothing is written, rows keep their old value, and the caller gets
    // false.
    if (!CloudSession.isDoctor()) { message.value = "Ingresa con la cuenta del médico."; return false }
    // The whole array is stored as one JSON string under `key`. apply writes in the background,
    // while rows updates at once so the list on screen matches what was saved.
    preferences.edit().putString(key, next.toString()).apply(); rows.value = next; return true
}

/** Opens on today; DatePickerDialog months are zero-based and future dates can't be picked. */
internal fun showWeeklyWeightDatePicker(context: Context, pick: (LocalDate) -> Unit) {
    val today = LocalDate.now()
    // The listener runs only when a date is confirmed, passing it on as a LocalDate.
    DatePickerDialog(context, { _, y, m, d -> pick(LocalDate.of(y, m + 1, d)) }, today.year, today.monthValue - 1, today.dayOfMonth).apply {
        datePicker.maxDate = System.currentTimeMillis(); show()
    }
}

// Leaves editing and empties the form, as the form's own "Cancelar edición" does.
@Composable
internal fun EditCancelButton(editing: MutableState<String?>, date: MutableState<LocalDate>, weight: MutableState<String>, waist: MutableState<String>, hip: MutableState<String>, fat: MutableState<String>, muscle: MutableState<String>, note: MutableState<String>, message: MutableState<String>) =
    TextButton({ editing.value = null; date.value = LocalDate.now(); weight.value = ""; waist.value = ""; hip.value = ""; fat.value = ""; muscle.value = ""; note.value = ""; message.value = "" }) { Text("Cancelar") }
