/*
 * Saves the chosen exam date off the main thread, then rereads the exam list from the directory
 * whether or not the save worked. It publishes that list, clears the busy flag and sets a Spanish
 * status line built from the save's Result.
 */
package com.fenvidor.solucionesmedicas

import androidx.compose.runtime.MutableState
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun changeExamDate(
    canEdit: Boolean,
    uid: String,
    doc: LocalLab,
    directory: File,
    chosen: LocalDate,
    records: MutableState<List<LocalLab>>,
    busy: MutableState<Boolean>,
    status: MutableState<String>
) {
    val result = withContext(Dispatchers.IO) {
        saveExamDate(canEdit, uid, doc, directory, chosen)
    }
    // The reread runs after a failed save too, so the list shown matches what is on disk either
    // way.
    val refreshed = withContext(Dispatchers.IO) { readLabsAfterDateChange(directory) }
    records.value = refreshed
    busy.value = false
    val failure = result.exceptionOrNull()
    status.value = if (failure == null) "Fecha del examen actualizada."
        else failure.message ?: "No se pudo cambiar la fecha."
}
