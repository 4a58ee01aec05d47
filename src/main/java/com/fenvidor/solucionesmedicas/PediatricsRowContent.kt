/*
 * Renders one saved pediatric growth record, held as a JSONObject, inside a column: its date, sex,
 * birth date, computed age and measures, then a Z-score and percentile for weight, length/height
 * and BMI for age. Age comes from growthAge, the curve height from growthHeight, and each score
 * from the LMS tables through growthLms, growthZ and growthPercentile. When editable, the row and
 * the shared form and delete state go to editRow and deleteRow.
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlin.math.pow
import org.json.JSONObject

@Composable
internal fun ColumnScope.PediatricsRowContent(
    row: JSONObject,
    editable: Boolean,
    editId: MutableState<String?>,
    sex: MutableState<String>,
    birth: MutableState<String>,
    date: MutableState<LocalDate>,
    weight: MutableState<String>,
    height: MutableState<String>,
    lying: MutableState<Boolean>,
    note: MutableState<String>,
    error: MutableState<String>,
    showForm: MutableState<Boolean>,
    deleteId: MutableState<String?>,
    format: DateTimeFormatter,
    tables: Map<String, List<GrowthLms>>,
) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(dateLabel(format, row.optString("date")), style = MaterialTheme.typography.titleLarge)
        // Age is in months, since it is split into whole years by 12 and months by the remainder,
        // e.g. 30.5 shows "2 años · 6.5 meses". A missing or unparseable date becomes null, which
        // shows "sin calcular" and skips the scores.
        val age = runCatching { growthAge(LocalDate.parse(row.getString("birth")), LocalDate.parse(row.getString("date"))) }.getOrNull()
        // org.json optDouble yields NaN for a missing or non-numeric value, which the guard below
        // catches.
        val w = row.optDouble("weight")
        val h = row.optDouble("height")
        Text("${if (row.optString("sex") == "boys") "Niño" else "Niña"} · nacimiento: ${dateLabel(format, row.optString("birth"))}")
        Text("Edad: ${if (age == null) "sin calcular" else "${(age / 12).toInt()} años · %.1f meses".format(age % 12)}")
        Text("Peso: $w kg · ${if (row.optBoolean("lying")) "Longitud acostado" else "Talla de pie"}: $h cm")
        // Scores are computed only for ages in months from 0 up to but not including 180, with
        // finite weight and height.
        if (age == null || age !in 0.0..<180.0 || w.isNaN() || h.isNaN() || w.isInfinite() || h.isInfinite()) {
            Text("Sin resultado OMS: edad fuera de 0–14 años o datos incompletos.")
        } else {
            val lookupKey = row.optString("sex")
            val viewHeight = growthHeight(h, age, row.optBoolean("lying"))
            // Height is converted from cm to m, e.g. 12 kg at 85 cm gives 12 / 0.7225 ≈ 16.61.
            val bmi = w / (viewHeight / 100).pow(2)
            Text("IMC: ${"%.2f".format(bmi)} kg/m²")
            if (age > 120.0) Text("Peso/edad: OMS disponible solo hasta los 10 años. Peso registrado; valorar IMC/edad.")
            if (age < 61.0) Text("IMC/edad: referencia 5–19 años disponible desde los 61 meses en esta versión.")
            // The note appears only when growthHeight changed the entered height by more than 0.01
            // cm.
            if (kotlin.math.abs(viewHeight - h) > 0.01) {
                Text(
                    "Longitud/talla usada en la curva: ${"%.1f".format(viewHeight)} cm (ajuste de 0,7 cm).",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Each indicator pairs a table prefix with its measure; length-for-age is used below
            // 24 months and height-for-age from then on. The table key joins prefix and sex, such
            // as "wfa_boys".
            listOf(
                "Peso/edad" to ("wfa" to w),
                "Longitud-talla/edad" to ((if (age < 24.0) "lfa" else "hfa") to viewHeight),
                "IMC/edad" to ("bfa" to bmi),
            ).forEach { (name, measure) ->
                val parameter = growthLms(tables["${measure.first}_$lookupKey"].orEmpty(), age)
                // When growthLms yields null, that indicator's line is left out.
                if (parameter != null) {
                    val zScore = growthZ(parameter, measure.second)
                    val percentile = growthPercentile(zScore)
                    // The limits are per indicator: weight below -6 or above 5, BMI beyond ±5,
                    // length/height beyond ±6.
                    val implausible = when (measure.first) {
                        "wfa" -> zScore < -6.0 || zScore > 5.0
                        "bfa" -> zScore < -5.0 || zScore > 5.0
                        else -> kotlin.math.abs(zScore) > 6.0
                    }
                    // A null percentile is printed as outside ±3 Z instead of a number.
                    Text("$name: Z ≈ ${"%.2f".format(zScore)} · ${percentile?.let { "P ≈ %.1f".format(it) } ?: "percentil fuera de ±3 Z"}")
                    if (implausible) Text("Valor fuera de los límites de plausibilidad OMS: revisa los datos.", color = Color(0xFFB3261E))
                }
            }
        }
        if (row.optString("note").isNotBlank()) Text(row.optString("note"))
        if (editable) {
            // The parsed w and h are keys too, so the callback is rebuilt when the row or any form
            // state holder changes.
            val edit = remember(editId, row, sex, birth, date, weight, w, height, h, lying, note, error, showForm) {
                { editRow(row, w, h, editId, sex, birth, date, weight, height, lying, note, error, showForm) }
            }
            TextButton(onClick = edit) { Text("Editar") }
            val removeAction = remember(deleteId, row) { { deleteRow(row, deleteId) } }
            TextButton(onClick = removeAction) { Text("Eliminar") }
        }
    }
}
