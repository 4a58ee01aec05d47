/*
 * Marks a row for deletion by putting its id into shared state.
 */
package com.fenvidor.solucionesmedicas

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal fun deleteRow(
    row: JSONObject,
    deleteIdState: MutableState<String?>
) {
    deleteIdState.value = row.optString("id")
}
