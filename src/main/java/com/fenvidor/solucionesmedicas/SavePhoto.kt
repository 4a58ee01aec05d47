/*
 * Copies a picked image into local storage on the IO dispatcher, then optionally publishes it to
 * the patient. Each outcome is reported through shared Compose state. The record list is replaced
 * before publishing, so a failed publish still leaves the image saved.
 */
package com.fenvidor.solucionesmedicas

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.File
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun savePhoto(uid: String, context: Context, uri: Uri, directory: File, photoTitle: String, publishAfterSave: Boolean, records: MutableState<List<LocalGuide>>, status: MutableState<String>, patient: String, busy: MutableState<Boolean>) {
    // A failed save shows its exception message, or a storage hint if it has none.
    withContext(Dispatchers.IO) { runCatching { saveImageLocally(uid, context, uri, directory, photoTitle) } }
        .onFailure { error -> status.value = error.message ?: "No se pudo guardar la foto. Comprueba el espacio disponible." }
        .onSuccess { (saved, newGuide) ->
            records.value = saved
            if (!publishAfterSave) { status.value = "Foto guardada en este dispositivo. Puedes verla o compartirla." } else {
                status.value = "Imagen guardada en el expediente. Publicando al paciente… Se requiere conexión."
                // A CancellationException is rethrown, so cancellation is not reported as a failed
                // publish.
                val published = runCatching { publishAttachment(patient, "nutritionPhotos", newGuide.image, newGuide.mime, newGuide.title, java.time.LocalDate.now().toString()) }
                    .onFailure { if (it is CancellationException) throw it }
                if (published.isSuccess) { status.value = "Imagen guardada en el expediente del médico y publicada en el panel del paciente." }
                else { status.value = "Imagen guardada en este dispositivo, pero no se pudo publicar: ${published.exceptionOrNull()?.localizedMessage}. Usa Publicar en el panel del paciente para reintentar." }
            }
        }
    // Not reached if cancellation propagates from publishing.
    busy.value = false
}
