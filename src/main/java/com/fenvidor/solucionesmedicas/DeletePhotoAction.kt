/*
 * Deletes a photo off the main thread, then updates the Compose state the screen observes. It
 * clears the busy flag, resets the pending-delete selection, reloads the record list from disk and
 * sets a status message from the outcome.
 */
package com.fenvidor.solucionesmedicas

import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DeletePhotoAction(
    private val canEdit: Boolean,
    private val uid: String,
    private val doc: LocalGuide,
    private val directory: File,
    private val busy: MutableState<Boolean>,
    private val pendingDelete: MutableState<LocalGuide?>,
    private val records: MutableState<List<LocalGuide>>,
    private val status: MutableState<String>
) {
    suspend operator fun invoke() {
        val result = withContext(Dispatchers.IO) {
            DeletePhotoResult(canEdit, uid, doc, directory).invoke()
        }
        busy.value = false
        pendingDelete.value = null
        // The folder is re-read even when deletion failed, so the list shows whatever files
        // actually remain.
        records.value = withContext(Dispatchers.IO) { LocalGuidesReloader(directory).invoke() }
        status.value = result.fold(
            onSuccess = { "Foto eliminada de este dispositivo." },
            onFailure = { it.message ?: "No se pudo eliminar la foto." }
        )
    }
}
