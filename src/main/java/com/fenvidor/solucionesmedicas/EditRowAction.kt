/*
 * Loads one saved record into the shared form state for editing, then opens the form. Weight and
 * height come from the caller's numbers rather than from the row. Missing text fields become empty
 * strings, and a missing lying flag becomes false.
 */
package com.fenvidor.solucionesmedicas

import androidx.compose.runtime.MutableState
import java.time.LocalDate
import org.json.JSONObject

internal fun editRow(
    row: JSONObject,
    w: Double,
    h: Double,
    editIdState: MutableState<String?>,
    sexState: MutableState<String>,
    birthState: MutableState<String>,
    dateState: MutableState<LocalDate>,
    weightState: MutableState<String>,
    heightState: MutableState<String>,
    lyingState: MutableState<Boolean>,
    noteState: MutableState<String>,
    errorState: MutableState<String>,
    showFormState: MutableState<Boolean>
) {
    editIdState.value = row.optString("id")
    sexState.value = row.optString("sex")
    birthState.value = row.optString("birth")
    // Unlike the opt calls, getString and LocalDate.parse throw if the date is absent or not in
    // ISO form.
    dateState.value = LocalDate.parse(row.getString("date"))
    weightState.value = w.toString()
    heightState.value = h.toString()
    lyingState.value = row.optBoolean("lying")
    noteState.value = row.optString("note")
    // Clears any leftover validation message from an earlier form.
    errorState.value = ""
    showFormState.value = true
}
