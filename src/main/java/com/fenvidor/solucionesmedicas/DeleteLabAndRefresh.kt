package com.fenvidor.solucionesmedicas

import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Deletes [doc] on the IO dispatcher, re-reads the directory, clears the busy and pending-delete
 * state and reports the outcome through [status].
 */
suspend fun deleteLabAndRefresh(
    canEdit: Boolean,
    uid: String,
    doc: LocalLab,
    directory: File,
    records: MutableState<List<LocalLab>>,
    busy: MutableState<Boolean>,
    pendingDelete: MutableState<LocalLab?>,
    status: MutableState<String>,
) {
    val result = withContext(Dispatchers.IO) { deleteLocalLab(canEdit, uid, doc, directory) }
    // Re-read even after a failed delete, so the list matches disk, for example a PDF removed
    // whose sidecar remained.
    val labs = withContext(Dispatchers.IO) { readLabsAfterDelete(directory) }
    setRecords(records, labs)
    // Cleared on both outcomes, so the busy indicator and the delete prompt end either way.
    setBusy(busy, false)
    setPendingDelete(pendingDelete, null)
    setStatus(
        status,
        result.fold(
            onSuccess = { "Archivo eliminado de este dispositivo." },
            onFailure = { it.message ?: "No se pudo eliminar el archivo." },
        ),
    )
}
