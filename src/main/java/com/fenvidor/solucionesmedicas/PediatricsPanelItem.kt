/*
 * Draws the top of the pediatrics list: the title and method notes, a new-control button, a status
 * line, growth charts for one sex and the history heading. The button calls resetForm, which
 * clears the shared form state, fills in sex and birth date from the first record, picks the lying
 * flag by age and then shows the form. The caller owns every form field as a MutableState, so
 * writes made here reach all composables that read those holders.
 */
package com.fenvidor.solucionesmedicas

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.time.LocalDate
import org.json.JSONObject

@Composable
internal fun LazyItemScope.PediatricsPanelHeader(
    editable: Boolean,
    editIdState: MutableState<String?>,
    weightState: MutableState<String>,
    heightState: MutableState<String>,
    noteState: MutableState<String>,
    dateState: MutableState<LocalDate>,
    errorState: MutableState<String>,
    records: List<JSONObject>,
    sexState: MutableState<String>,
    birthState: MutableState<String>,
    lyingState: MutableState<Boolean>,
    showFormState: MutableState<Boolean>,
    chartSex: String,
    tables: Map<String, List<GrowthLms>>,
    statusState: MutableState<String>
) {
    Text("Pediatría · V0.14", style = MaterialTheme.typography.headlineSmall)
    Text("Crecimiento OMS · desde nacimiento hasta los 14 años")
    Text(
        "Z y percentiles aproximados: interpolación de tablas mensuales OMS. Edad cronológica, sin corrección por prematuridad.",
        style = MaterialTheme.typography.bodySmall
    )
    // The new-control button appears only when the panel is editable.
    if (editable) {
        Button(onClick = {
            resetForm(
                records, this, editIdState, weightState, heightState, noteState, dateState,
                errorState, sexState, birthState, lyingState, showFormState
            )
        }) {
            Text("Nuevo control")
        }
    }
    // A blank status is not shown, so clearing the text hides the line.
    if (statusState.value.isNotBlank()) {
        Text(statusState.value)
    }
    // Curves are drawn only for "boys" or "girls". Any other chartSex value skips all three charts
    // and their legend.
    if (chartSex in listOf("boys", "girls")) {
        Text(
            "Curvas " + (if (chartSex == "boys") "niños" else "niñas"),
            style = MaterialTheme.typography.titleLarge
        )
        Text(
            "Azul: controles. Verde: mediana. Naranja: ±2 Z. Rojo: ±3 Z.",
            style = MaterialTheme.typography.bodySmall
        )
        // Each chart receives only the records whose sex equals chartSex. The filter runs again
        // for each of the three chart kinds.
        GrowthChart(tables, chartSex, records.filter { it.optString("sex") == chartSex }, "wfa")
        GrowthChart(tables, chartSex, records.filter { it.optString("sex") == chartSex }, "hfa")
        GrowthChart(tables, chartSex, records.filter { it.optString("sex") == chartSex }, "bfa")
    }
    Text("Historial por fecha", style = MaterialTheme.typography.titleLarge)
    // The heading always shows. The placeholder is added under it only when there are no records.
    if (records.isEmpty()) {
        Text("Sin controles pediátricos registrados.")
    }
}

private fun resetForm(
    records: List<JSONObject>,
    item: LazyItemScope,
    editIdState: MutableState<String?>,
    weightState: MutableState<String>,
    heightState: MutableState<String>,
    noteState: MutableState<String>,
    dateState: MutableState<LocalDate>,
    errorState: MutableState<String>,
    sexState: MutableState<String>,
    birthState: MutableState<String>,
    lyingState: MutableState<Boolean>,
    showFormState: MutableState<Boolean>
) {
    editIdState.value = null
    weightState.value = ""
    heightState.value = ""
    noteState.value = ""
    // A new control defaults to today's date in the device's time zone.
    dateState.value = LocalDate.now()
    errorState.value = ""
    // Sex and birth date are copied from the first record. With no records, their current values
    // stay as they are.
    records.firstOrNull()?.let {
        sexState.value = it.optString("sex")
        birthState.value = it.optString("birth")
    }
    // Lying measurement under 24 months, or when the birth date can't be parsed
    lyingState.value = runCatching {
        // This must run after the birth and date fields are set. For example, 18 months gives
        // lying and 30 months gives standing.
        val ageMonths = growthAge(LocalDate.parse(birthState.value), dateState.value)
        ageMonths < 24.0
    }.getOrDefault(true)
    // The form opens only after every field has been reset.
    showFormState.value = true
}
