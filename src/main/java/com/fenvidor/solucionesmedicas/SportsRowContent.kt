/*
 * Renders one sport record from a JSON row as a padded column of text lines, skipping any line
 * whose value is blank or absent, and adds edit and delete buttons only when the card is editable
 * and parsing succeeded. The buttons act only by writing into the MutableState holders the caller
 * passes in: edit copies the row into the shared form state and then opens the form, while delete
 * just stores the row id in deleteId. Content is a ColumnScope extension, so it must be called
 * inside a Column.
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import kotlin.Result
import org.json.JSONObject

/** Contenido de una tarjeta de registro de deporte. */
internal class SportsRowContent(
    private val row: JSONObject,
    private val editable: Boolean,
    private val parsed: Result<*>,
    private val editId: MutableState<String?>,
    private val error: MutableState<String>,
    private val sport: MutableState<String>,
    private val records: List<JSONObject>,
    private val goal: MutableState<String>,
    private val method: MutableState<String>,
    private val note: MutableState<String>,
    private val date: MutableState<LocalDate>,
    private val values: MutableState<Map<String, String>>,
    private val form: MutableState<Boolean>,
    private val deleteId: MutableState<String?>,
) {
    @Composable
    fun ColumnScope.Content() {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(sportsDateLabel(row.optString("date")), style = MaterialTheme.typography.titleLarge)
            Text(row.optString("sport"), style = MaterialTheme.typography.titleMedium)
            // optString gives an empty string for a missing key, so an absent goal hides this line
            // just as a blank one does.
            if (row.optString("goal").isNotBlank()) { Text("Objetivo: " + row.optString("goal")) }
            // Each sportsFields entry is destructured as a key and a label, and a field is shown
            // only when sportsValue returns non-null for it.
            sportsFields.forEach { (key, label) -> sportsValue(row, key)?.let { Text("$label: " + sportsDisplay(it)) } }
            if (row.optString("method").isNotBlank()) { Text("Método/equipo: " + row.optString("method")) }
            if (row.optString("note").isNotBlank()) { Text(row.optString("note")) }
            if (editable && parsed.isSuccess) {
                // Carga el registro en el formulario para editarlo.
                TextButton(
                    onClick = remember(editId, error, sport, records, goal, method, note, date, values, form, row) { {
                        // The lambda is remembered with the row among its keys, so a recomposition
                        // with a different row builds a new handler that sees that row.
                        editId.value = row.optString("id")
                        error.value = ""
                        // A blank sport falls back to "Caminar" so the form never starts empty.
                        sport.value = row.optString("sport").ifBlank { "Caminar" }
                        goal.value = row.optString("goal")
                        method.value = row.optString("method")
                        note.value = row.optString("note")
                        // take(10) keeps only the yyyy-MM-dd prefix so a value with a time part
                        // still parses; a missing or malformed date makes LocalDate.parse throw.
                        date.value = LocalDate.parse(row.optString("date").take(10))
                        // Form values come from the matching entry in records, not from row; if no
                        // id matches, every field becomes an empty string.
                        val editSource = records.firstOrNull { it.optString("id") == row.optString("id") }
                        values.value = sportsFields.associate { (key, _) ->
                            val existing = editSource
                                ?.let { sportsValue(it, key) }
                                ?.toString()
                                .orEmpty()
                            key to existing
                        }
                        // The form opens last, after every field has been filled.
                        form.value = true
                    } },
                ) { Text("Editar") }
                TextButton(
                    onClick = remember(deleteId, row) { { deleteId.value = row.optString("id") } },
                ) { Text("Eliminar", color = MaterialTheme.colorScheme.error) }
            }
        }
    }
}
