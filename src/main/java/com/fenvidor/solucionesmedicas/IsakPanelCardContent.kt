/*
 * Shows one saved body-measure record as a card and turns its buttons into writes on state the
 * caller owns. The class reads a JSON row, a precomputed measure count, the field list and an
 * optional somatotype assessment. From these it draws the date, profile, completeness, the three
 * components with a plot, an expandable list of stored measures and the notes. The top-level
 * handlers only assign MutableState values. ExpandOnClick toggles which row id is open,
 * EditOnClick copies the row into the form state and opens the form, and DeleteOnClick stores the
 * id that is pending removal. All three match rows by their "id" string.
 */
package com.fenvidor.solucionesmedicas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.json.JSONObject

/**
 * The card only reads expandedId while drawing. Every other MutableState is written solely by the
 * button handlers below.
 */
class IsakPanelCardContent(private val row: JSONObject, private val recordProfile: String?, private val count: Int, private val fields: List<MeasureField>, private val assessment: IsakAssessment?, private val expandedId: MutableState<String?>, private val canEdit: Boolean, private val editId: MutableState<String?>, private val date: MutableState<LocalDate>, private val profile: MutableState<String>, private val values: MutableState<Map<String, String>>, private val notes: MutableState<String>, private val error: MutableState<String>, private val showForm: MutableState<Boolean>, private val deleteId: MutableState<String?>, private val format: DateTimeFormatter) {
    @Composable
    fun ColumnScope.Content() {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Show the raw date string when it can't be parsed
                Text(runCatching { LocalDate.parse(row.optString("date")).format(format) }.getOrDefault(row.optString("date")), style = MaterialTheme.typography.titleLarge)
                // recordProfile must be non-null here, since a null throws before the rest of the
                // card is drawn.
                Text(isakProfileLabel(recordProfile!!), style = MaterialTheme.typography.titleMedium)
                // The label depends only on the count passed in. For example, 7 of 10 fields gives
                // "7/10 medidas · Registro parcial", and only an exact match reads as complete.
                Text("$count/${fields.size} medidas · ${if (count == fields.size) "Registro completo" else "Registro parcial"}")
                if (assessment == null) {
                    Text("Somatotipo no disponible: completa y revisa sus 10 medidas.")
                    // Only absent keys are listed. A present but unusable value leaves this list
                    // empty even though the assessment is null, hence the emptiness check.
                    val missing = somatoFields.filterNot { row.has(it.key) }
                    if (missing.isNotEmpty()) {
                        Text("Faltan: ${missing.joinToString { it.label }}", style = MaterialTheme.typography.bodySmall)
                    }
                } else {
                    Text("${assessment.weightKg} kg · ${assessment.heightCm} cm")
                    // The number is formatted with the default locale, so 2.345 shows as "2.3" or
                    // "2,3".
                    Text("Endomorfia: ${"%.1f".format(assessment.endomorphy)}")
                    Text("Mesomorfia: ${"%.1f".format(assessment.mesomorphy)}")
                    Text("Ectomorfia: ${"%.1f".format(assessment.ectomorphy)}")
                    SomatotypePlot(assessment)
                    Text("Componentes del somatotipo; no representan porcentaje de grasa ni kilos de músculo.", style = MaterialTheme.typography.bodySmall)
                }
                TextButton(onClick = {ExpandOnClick(row, expandedId)}) {ExpandLabel(row, expandedId)}
                // A row without an id reads as "". After one such row is expanded, every id-less
                // row matches and opens too.
                if (expandedId.value == row.optString("id")) {
                    fullFields.filter { row.has(it.key) }.forEach {
                        // optDouble yields NaN for a value that is not numeric, so that text is
                        // shown as is.
                        Text("${it.label}: ${row.optDouble(it.key)}", style = MaterialTheme.typography.bodySmall)
                    }
                }
                val notesText = row.optString("notes")
                if (notesText.isNotBlank()) {
                    Text(notesText)
                }
                if (canEdit) {
                    TextButton(
                        onClick = {EditOnClick(row, recordProfile, editId, date, profile, values, notes, error, showForm)}
                    ) {
                        Text("Editar")
                    }
                    TextButton(onClick = {DeleteOnClick(row, deleteId)}) { Text("Eliminar")
                    }
                }
            }
        }
}

// A second click on the open card closes it, so one card shows its measures at a time.
internal fun ExpandOnClick(row: JSONObject, expandedId: MutableState<String?>) {
    expandedId.value = if (expandedId.value == row.optString("id")) null else row.optString("id")
}

@Composable
internal fun ExpandLabel(row: JSONObject, expandedId: MutableState<String?>) =
    Text(if (expandedId.value == row.optString("id")) "Ocultar medidas" else "Ver todas las medidas")

// Loads the record into the form. Stored numbers come back as Double text, so 12 shows as "12.0".
internal fun EditOnClick(row: JSONObject, recordProfile: String?, editId: MutableState<String?>, date: MutableState<LocalDate>, profile: MutableState<String>, values: MutableState<Map<String, String>>, notes: MutableState<String>, error: MutableState<String>, showForm: MutableState<Boolean>) {
    editId.value = row.optString("id")
    // An unparseable stored date falls back to today, so saving the form would replace it.
    date.value = runCatching { LocalDate.parse(row.optString("date")) }.getOrDefault(LocalDate.now())
    // Absent measures are left out of the map rather than stored as empty strings.
    values.value = fullFields.filter { row.has(it.key) }.associate { it.key to row.optDouble(it.key).toString() }
    profile.value = recordProfile ?: "somatotype"
    // Clearing the error means a message from an earlier form attempt does not appear on the
    // reopened form.
    notes.value = row.optString("notes"); error.value = ""; showForm.value = true
}

// Only marks the record; the panel's dialog asks before removing it.
internal fun DeleteOnClick(row: JSONObject, deleteId: MutableState<String?>) {
    deleteId.value = row.optString("id")
}
