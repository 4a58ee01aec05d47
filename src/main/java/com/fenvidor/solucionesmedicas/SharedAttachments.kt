package com.fenvidor.solucionesmedicas

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.google.firebase.firestore.DocumentSnapshot
import java.io.File
import java.security.MessageDigest
import kotlin.coroutines.cancellation.CancellationException

/**
 * Publica el archivo, muestra el desenlace y libera el estado ocupado.
 *
 * @param patient identificador del paciente en Firestore.
 * @param kind tipo de documento compartido.
 * @param file archivo que se publicará.
 * @param mime tipo MIME del archivo.
 * @param title título descriptivo del documento.
 * @param date fecha del documento.
 * @param status estado visible para informar el resultado de la operación.
 * @param busy bandera de publicación en curso; se desactiva al terminar.
 */
internal suspend fun publishAttachmentAndReport(
    patient: String,
    kind: String,
    file: File,
    mime: String,
    title: String,
    date: String,
    status: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    // Any exception from publishAttachment becomes a status message instead of propagating to the
    // caller; the cancellation of the calling coroutine is passed on.
    runCatching { publishAttachment(patient, kind, file, mime, title, date) }
        .onSuccess { status.value = "Publicado en el panel del paciente." }
        .onFailure { if (it is CancellationException) throw it; status.value = "No se pudo publicar: ${it.localizedMessage}" }
    // Runs after either outcome, so busy is cleared whether publishing succeeded or failed.
    busy.value = false
}

/**
 * Escribe en caché el contenido de un documento si no supera el límite de tamaño.
 *
 * @param item documento de Firestore con el campo `content`.
 * @param context contexto Android usado para resolver el directorio de caché.
 * @param uid identificador del usuario usado en la ruta de caché.
 * @param patient identificador del paciente en Firestore.
 * @param kind tipo de documento compartido.
 * @param mime tipo MIME del archivo; determina su extensión local.
 * @return archivo en caché, escrito una sola vez, o nulo si excede el límite o no puede leerse.
 */
suspend fun loadPreviewFile(
    item: DocumentSnapshot,
    context: Context,
    uid: String?,
    patient: String,
    kind: String,
    mime: String,
): File? =
    runCatching {
        // A missing content field makes !! throw, and runCatching turns that into a null result.
        val bytes = item.getBlob("content")!!.toBytes()
        // Content over 768000 bytes fails require, so the function returns null instead of caching
        // it.
        require(bytes.size <= 768000)
        // El nombre del archivo es el hash SHA-256 del contenido.
        val name =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) } +
                "." + if (mime == "application/pdf") "pdf" else "jpg"
        // Identical bytes under the same uid, patient and kind map to the same path, e.g. 64 hex
        // characters plus ".pdf".
        val dir = File(context.cacheDir, "laboratorios/$uid/$patient/$kind")
        dir.mkdirs()
        // An existing file with this hash name is reused without rewriting.
        File(dir, name).also { if (!it.exists()) it.writeBytes(bytes) }
    }.getOrNull()

/**
 * Contenido de [SharedAttachmentsLambda0]: vuelve a componer el botón de publicación con el
 * compositor y las banderas que recibe.
 */
@Suppress("UNCHECKED_CAST")
fun sharedAttachmentsContent(
    patient: String,
    kind: String,
    file: File,
    mime: String,
    title: String,
    date: String,
    changedFlags: Int,
    composer: Composer,
    changed: Int,
) {
    // At run time a @Composable () -> Unit is a (Composer, Int) -> Unit, so it can be invoked here.
    val content: @Composable () -> Unit = { PublishAttachmentButton(patient, kind, file, mime, title, date) }
    ((content as Any) as (Composer, Int) -> Unit)(composer, changedFlags or changed)
}
