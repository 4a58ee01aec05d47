/*
 * Stores, lists, edits and plots ISAK assessments for one patient. The records are a JSON array
 * string in SharedPreferences under "<patient>:isak". IsakPanel reloads that array whenever the
 * key or CloudSession.revision changes, and shows each entry through IsakPanelCardContent, using
 * decodeSomatotype for its plot data. Deleting and saving both go through persistIsak, which
 * rebuilds the array with JSONArray.replacing, writes it back and passes the new array to the
 * composable state. The panel's dialogs and the card content share form state as MutableState
 * objects, and changes are written only while CloudSession.isDoctor() holds.
 */
package com.fenvidor.solucionesmedicas

import android.app.DatePickerDialog
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads one value per somatoFields entry, in list order, and requires each to be finite, positive
 * and at most that field's max. Any exception becomes null: a missing key, a non-numeric value, a
 * failed require, a bad date, or fewer than ten fields.
 */
fun decodeSomatotype(row: JSONObject): IsakAssessment? = runCatching {
    val fields = somatoFields.map { field ->
        row.getDouble(field.key).also { value ->
            require(value.isFinite() && value > 0 && value <= field.max)
        }
    }
    // Cross-checks measures by position in somatoFields: the seventh must exceed a tenth of the
    // third and the eighth a tenth of the sixth. For example, a third value of 50 needs a seventh
    // above 5.
    require(fields[6] > fields[2] / 10 && fields[7] > fields[5] / 10)
    // The result is discarded. Parsing only rejects dates that are not ISO yyyy-MM-dd.
    LocalDate.parse(row.getString("date"))
    // Only the first ten values reach IsakAssessment. The date is kept as the original string.
    IsakAssessment(row.getString("date"), fields[0], fields[1], fields[2], fields[3], fields[4], fields[5], fields[6], fields[7], fields[8], fields[9])
}.getOrNull()

@Composable
fun IsakPanel(patient: String) {
    val context = LocalContext.current
    val preferences = remember {
        context.getSharedPreferences(CLOUD_PREFS, Context.MODE_PRIVATE)
    }
    // Each patient has its own key, so switching patients reads a different array.
    val storageKey = "$patient:isak"
    val revision = CloudSession.revision
    // Keyed on revision as well, so a change to CloudSession.revision rereads preferences. Text
    // that is not a valid JSON array shows as an empty list rather than failing.
    var records by remember(storageKey, revision) {
        mutableStateOf(runCatching { JSONArray(preferences.getString(storageKey, "[]")) }.getOrDefault(JSONArray()))
    }
    // Form state is keyed on storageKey only. It resets when the patient changes but survives
    // revision reloads.
    // The states are also handed to IsakPanelCardContent, whose buttons fill the form.
    val editingState = remember(storageKey) { mutableStateOf<String?>(null) }; var editingId by editingState
    val deletingState = remember(storageKey) { mutableStateOf<String?>(null) }; var deletingId by deletingState
    val showFormState = remember(storageKey) { mutableStateOf(false) }; var showForm by showFormState
    val dateState = remember(storageKey) { mutableStateOf(LocalDate.now()) }; var assessmentDate by dateState
    val valuesState = remember(storageKey) { mutableStateOf(emptyMap<String, String>()) }; var values by valuesState
    val profileState = remember(storageKey) { mutableStateOf("somatotype") }; var profile by profileState
    val expandedState = remember(storageKey) { mutableStateOf<String?>(null) }
    val notesState = remember(storageKey) { mutableStateOf("") }; var editingNotes by notesState
    val errorState = remember(storageKey) { mutableStateOf("") }; var error by errorState
    var isakStatus by remember(storageKey) { mutableStateOf("") }
    // Read once per composition. It gates the buttons and dialogs, and save and persist check it
    // again at the moment of the action.
    val canModifyIsak = CloudSession.isDoctor()
    val dateFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy")
    // Newest assessments first; malformed array entries are skipped.
    val entries = (0 until records.length()).mapNotNull { records.optJSONObject(it) }.sortedByDescending { it.optString("date") }

    LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Clears every form field and the status message before opening the dialog, so a
                // new assessment never inherits values from a record edited earlier.
                if (canModifyIsak) Button(
                    onClick = {
                        editingId = null
                        assessmentDate = LocalDate.now()
                        values = emptyMap()
                        profile = "somatotype"
                        editingNotes = ""
                        error = ""
                        isakStatus = ""
                        showForm = true
                    }
                ) { Text("Nueva evaluación") }
                if (entries.isEmpty()) Text("Sin evaluaciones ISAK registradas.")
                if (isakStatus.isNotBlank()) Text(isakStatus, color = MaterialTheme.colorScheme.primary)
            }
        }
        // Uses the stored id as the list key. An entry without one falls back to its full JSON
        // text, which stays unique unless two entries are identical.
        items(entries, key = { it.optString("id", it.toString()) }) { item ->
            // A null assessment hides the somatotype, but the card still shows date, notes and actions.
            val assessment = decodeSomatotype(item)
            val recordProfile = item.optString("profile", "somatotype")
            ElevatedCard {
                // The third argument counts how many of the profile's fields are present in the
                // record. The card also gets the shared form states so its actions can load a
                // record into the form or mark it for deletion.
                with(IsakPanelCardContent(item, recordProfile, isakFields(recordProfile).count { item.has(it.key) }, isakFields(recordProfile), assessment, expandedState, canModifyIsak,
                    editingState, dateState, profileState, valuesState, notesState, errorState, showFormState, deletingState, dateFormatter)) { Content() }
            }
        }
    }
    deletingId?.let { id ->
        AlertDialog(
            onDismissRequest = { deletingId = null },
            title = { Text("Eliminar evaluación ISAK") },
            text = { Text("Esta acción elimina la evaluación de forma permanente.") },
            confirmButton = { TextButton(onClick = { persistIsak(preferences, storageKey, records, id, null) { records = it }; deletingId = null }) { Text("Eliminar") } },
            dismissButton = { TextButton(onClick = { deletingId = null }) { Text("Cancelar") } }
        )
    }
    if (showForm && canModifyIsak) {
        AlertDialog(
            onDismissRequest = { showForm = false },
            title = { Text(if (editingId == null) "Nueva evaluación" else "Editar evaluación") },
            text = {
                Column(Modifier.fillMaxWidth().heightIn(max = 440.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    OutlinedButton(
                        onClick = {
                            DatePickerDialog(
                                context,
                                { _, year, month, day -> assessmentDate = LocalDate.of(year, month + 1, day) },
                                assessmentDate.year,
                                assessmentDate.monthValue - 1,
                                assessmentDate.dayOfMonth
                            ).apply {
                                // Stops the picker from offering days after now. The save path
                                // still rejects future dates separately.
                                datePicker.maxDate = System.currentTimeMillis()
                                show()
                            }
                        }
                    ) { Text(assessmentDate.format(dateFormatter)) }
                    Text("Perfil de evaluación", style = MaterialTheme.typography.titleMedium)
                    listOf("somatotype", "restricted", "full").forEach { value ->
                        FilterChip(
                            selected = profile == value,
                            onClick = { profile = value },
                            label = { Text(isakProfileLabel(value)) }
                        )
                    }
                    Text("Deja vacías las medidas que no tomaste. El registro indicará si está completo. Usa cm para longitudes, perímetros y diámetros; mm para pliegues y kg para peso.")
                    // Counts only non-blank inputs for the selected profile's fields, e.g. "3/10
                    // medidas ingresadas".
                    Text("${isakFields(profile).count { values[it.key]?.isNotBlank() == true }}/${isakFields(profile).size} medidas ingresadas")
                    isakFields(profile).forEach { field ->
                        OutlinedTextField(
                            modifier = Modifier.fillMaxWidth(),
                            value = values[field.key].orEmpty(),
                            onValueChange = { values = values + (field.key to it.take(20)) },
                            label = { Text(field.label) },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                            singleLine = true
                        )
                    }
                    OutlinedTextField(value = editingNotes, onValueChange = { editingNotes = it.take(2000) }, label = { Text("Notas") }, modifier = Modifier.fillMaxWidth(), minLines = 2)
                    if (error.isNotBlank()) Text(error, color = Color(0xFFB3261E))
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        val invalid = validateIsakValues(values)
                        when {
                            // A message from validateIsakValues takes priority over the date
                            // check, so only one error shows at a time.
                            invalid != null -> error = invalid
                            assessmentDate.isAfter(LocalDate.now()) -> error = "La fecha no puede ser futura."
                            // If the role is lost while the dialog is open, no branch matches:
                            // nothing is saved and the dialog stays open with no message.
                            CloudSession.isDoctor() -> {
                                val original = entries.firstOrNull { it.optString("id") == editingId }
                                // Copies the existing record through its JSON text, so keys the
                                // form does not touch are kept and the displayed entry is not
                                // changed in place.
                                val entry = original?.let { JSONObject(it.toString()) } ?: JSONObject()
                                // Editing reuses the existing id, so the replacement takes the old
                                // record's place. A new record gets a random UUID.
                                entry.put("id", editingId ?: UUID.randomUUID().toString())
                                    .put("date", assessmentDate.toString())
                                    .put("notes", editingNotes.trim())
                                    .put("profile", profile)
                                // Blank measures are removed so a record only keeps what was taken.
                                fullFields.forEach { field ->
                                    val raw = values[field.key]?.trim() ?: ""
                                    // Covers every key in fullFields whatever profile is selected.
                                    // A decimal comma is accepted, so "12,5" is stored as 12.5.
                                    if (raw.isBlank()) entry.remove(field.key) else entry.put(field.key, raw.replace(',', '.').toDouble())
                                }
                                // With editingId null nothing is removed and the entry is
                                // appended. Otherwise the old entry with that id is dropped first.
                                persistIsak(preferences, storageKey, records, editingId, entry) { records = it }
                                showForm = false
                                isakStatus = "Evaluación guardada. Revisa el estado de sincronización."
                            }
                        }
                    }
                ) { Text("Guardar") }
            },
            dismissButton = { TextButton(onClick = { showForm = false }) { Text("Cancelar") } }
        )
    }
}

/**
 * Builds a new array with every element kept except objects whose id equals id, then appends
 * replacement. Non-object elements are always kept. A null id keeps everything, and the receiver
 * is never changed.
 */
private fun JSONArray.replacing(id: String?, replacement: JSONObject?): JSONArray {
    val updated = JSONArray()
    for (index in 0 until length()) {
        val item = optJSONObject(index)
        // An element that is not an object gives a null item, which never equals id, so it
        // survives.
        if (id == null || item?.optString("id") != id) updated.put(get(index))
    }
    // Replacements go to the end. Display order comes from sorting by date, so array position does
    // not matter.
    replacement?.let(updated::put)
    return updated
}

private fun persistIsak(preferences: SharedPreferences, storageKey: String, records: JSONArray, id: String?, replacement: JSONObject?, onDone: (JSONArray) -> Unit) {
    // Without the doctor role this does nothing and onDone is not called, so the state keeps the
    // old array.
    if (!CloudSession.isDoctor()) return
    val updated = records.replacing(id, replacement)
    // apply() updates the in-memory preferences at once and writes to disk in the background.
    preferences.edit().putString(storageKey, updated.toString()).apply()
    onDone(updated)
}

@Composable
fun SomatotypePlot(assessment: IsakAssessment) {
    // Sets the axis half-range to at least 8 and at least 2 beyond the point's larger coordinate,
    // rounded up. For example, X 3.4 and Y -9.1 give ceil(11.1) = 12, while X 1 and Y 2 stay at 8.
    val maximumDistance = ceil(max(8.0, max(abs(assessment.somatoX), abs(assessment.somatoY)) + 2.0))
    Text("Somatocarta · coordenadas X/Y", style = MaterialTheme.typography.titleMedium)
    Canvas(Modifier.fillMaxWidth().height(250.dp).semantics { contentDescription = "Somatotipo: X ${assessment.somatoX}, Y ${assessment.somatoY}" }) {
        val center = Offset(size.width / 2f, size.height / 2f)
        // Leaves a 72dp margin inside the shorter side for labels. The floor of 1px keeps scale
        // positive on tiny canvases. On a 250dp-tall canvas with half-range 12, one unit is
        // (250-72)/24 ≈ 7.4dp.
        val scale = max(min(size.width, size.height) - 72.dp.toPx(), 1f) / (maximumDistance * 2).toFloat()
        fun x(value: Double) = center.x + value.toFloat() * scale
        // Subtracts because canvas y grows downward, so positive values are drawn above the
        // center.
        fun y(value: Double) = center.y - value.toFloat() * scale
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 11.sp.toPx(); color = android.graphics.Color.DKGRAY; textAlign = Paint.Align.CENTER }
        // Draws nine grid lines per axis at quarters of the half-range. For half-range 12 these
        // fall at -12, -9, -6 … 12.
        for (step in -4..4) {
            val value = maximumDistance * step / 4
            drawLine(Color(0xFFE2E8F0), Offset(x(-maximumDistance), y(value)), Offset(x(maximumDistance), y(value)), strokeWidth = 1.dp.toPx())
            drawLine(Color(0xFFE2E8F0), Offset(x(value), y(-maximumDistance)), Offset(x(value), y(maximumDistance)), strokeWidth = 1.dp.toPx())
            // Labels only the even non-zero steps, i.e. ±half and ±full range: -12, -6, 6 and 12
            // for half-range 12.
            if (step != 0 && step % 2 == 0) {
                // X-axis labels sit 14dp below the horizontal axis. Y-axis labels sit 14dp left of
                // the vertical axis.
                drawContext.canvas.nativeCanvas.drawText("%.0f".format(value), x(value), y(0.0) + 14.dp.toPx(), paint)
                drawContext.canvas.nativeCanvas.drawText("%.0f".format(value), x(0.0) - 14.dp.toPx(), y(value), paint)
            }
        }
        drawLine(Color.Gray, Offset(x(-maximumDistance), y(0.0)), Offset(x(maximumDistance), y(0.0)), strokeWidth = 1.5.dp.toPx())
        drawLine(Color.Gray, Offset(x(0.0), y(-maximumDistance)), Offset(x(0.0), y(maximumDistance)), strokeWidth = 1.5.dp.toPx())
        drawContext.canvas.nativeCanvas.drawText("Y", x(0.0), y(maximumDistance) - 10.dp.toPx(), paint)
        drawContext.canvas.nativeCanvas.drawText("X", x(maximumDistance) + 10.dp.toPx(), y(0.0), paint)
        // The half-range always exceeds both coordinates by at least 2, so the marker lands inside
        // the grid.
        drawCircle(Color(0xFF087F8C), 6.dp.toPx(), Offset(x(assessment.somatoX), y(assessment.somatoY)))
    }
    Text("X: ${"%.2f".format(assessment.somatoX)} · Y: ${"%.2f".format(assessment.somatoY)}", style = MaterialTheme.typography.bodySmall)
    // Reports the integer half-range, matching the outermost grid labels.
    Text("X = ectomorfia − endomorfia. Y = 2 × mesomorfia − endomorfia − ectomorfia. Escala simétrica ±${maximumDistance.toInt()}.", style = MaterialTheme.typography.bodySmall)
}
