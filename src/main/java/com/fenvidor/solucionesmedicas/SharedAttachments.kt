/*
 * Publishes a local PDF or photo into a patient's Firestore subcollection as a blob, and lists,
 * previews and removes what has been published there. PublishAttachmentButton launches
 * publishAttachmentAndReport, which calls publishAttachment; that shrinks the file with shareBytes
 * on the IO dispatcher and then writes one document. SharedAttachmentsPanel listens to the same
 * collection through attachmentCollection, caches each blob to disk with loadPreviewFile and shows
 * it. The button and the reporter share the message and busy MutableState objects, and
 * SHARED_FILE_LIMIT bounds both the bytes uploaded and the blobs accepted for preview.
 */
package com.fenvidor.solucionesmedicas

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.google.firebase.firestore.Blob
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.Query
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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
    // This line runs after a success or an ordinary failure. A rethrown cancellation leaves the
    // function before it.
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
        // A missing content field makes the !! throw. runCatching turns that into a null result,
        // just as it does for the size check and any disk write error.
        val bytes = item.getBlob("content")!!.toBytes()
        // The limit is 768000 bytes. A larger blob fails require and the function returns null, so
        // no preview is shown.
        require(bytes.size <= SHARED_FILE_LIMIT)
        // El nombre del archivo es el hash SHA-256 del contenido.
        val name =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) } +
                "." + if (mime == "application/pdf") "pdf" else "jpg"
        // The cache is split by user, patient and kind. A null uid becomes the literal segment
        // "null" through string interpolation.
        val dir = File(context.cacheDir, "laboratorios/$uid/$patient/$kind")
        dir.mkdirs()
        // The name comes from a hash of the bytes, so an existing file already holds this content
        // and is reused without writing. Identical uploads share one cached file.
        File(dir, name).also { if (!it.exists()) it.writeBytes(bytes) }
    }.getOrNull()

/**
 * Contenido de [PublishAttachmentButtonLambda]: vuelve a componer el botón de publicación con el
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

/**
 * 750 × 1024 = 768000 bytes. This caps raw PDFs, compressed JPEGs and previewed blobs alike.
 */
const val SHARED_FILE_LIMIT = 750 * 1024

/**
 * The require runs inside also, before collection() is called. Any kind other than the two listed
 * throws IllegalArgumentException before a path is built.
 */
private fun attachmentCollection(patient: String, kind: String) =
    CloudSession.records().document(patient).also {
        require(kind == "labs" || kind == "nutritionPhotos")
    }.collection(kind)

/**
 * A PDF is sent unchanged if it fits the limit. Any other mime is treated as an image and
 * re-encoded to JPEG. Every failure is thrown to the caller.
 */
private fun shareBytes(file: File, mime: String): ByteArray {
    if (mime == "application/pdf") {
        if (file.length() > SHARED_FILE_LIMIT) throw IllegalArgumentException(
            "El PDF supera 750 KB. Selecciona un PDF más pequeño o publica fotos de sus páginas."
        )
        return file.readBytes()
    }
    // With inJustDecodeBounds set, only the width and height are read, and no pixel memory is
    // allocated.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.path, bounds)
    var sample = 1
    // The sample size doubles until both sides are at most 2400. For example, 6000×4000 gives
    // 3000×2000 at 2, which is still too wide, so it stops at 4 with 1500×1000.
    while (bounds.outWidth / sample > 2_400 || bounds.outHeight / sample > 2_400) sample *= 2
    // decodeFile returns null for data it cannot decode, which becomes an error with a user-facing
    // message.
    val decodedOriginal = BitmapFactory.decodeFile(
        file.path,
        BitmapFactory.Options().apply { inSampleSize = sample }
    ) ?: error("No se pudo preparar la foto.")
    // A file whose EXIF cannot be read is treated as normally oriented.
    val orientation = runCatching {
        ExifInterface(file.path).getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_NORMAL
        )
    }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
    // Bitmap.compress writes no EXIF orientation tag, so the orientation is applied to the pixels
    // themselves. Unknown values leave the matrix as the identity.
    val orientationMatrix = Matrix().apply {
        when (orientation) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> setScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> setScale(1f, -1f)
            ExifInterface.ORIENTATION_ROTATE_90 -> setRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> setRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> setRotate(270f)
            // Transpose is a 90° rotation followed by a horizontal mirror. Transverse uses 270°
            // followed by the same mirror.
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                setRotate(90f)
                postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                setRotate(270f)
                postScale(-1f, 1f)
            }
        }
    }
    // An identity matrix skips the copy. createBitmap may return the same instance, so the
    // original is recycled only when a new bitmap was produced.
    val bitmap = if (orientationMatrix.isIdentity) decodedOriginal else {
        Bitmap.createBitmap(
            decodedOriginal,
            0,
            0,
            decodedOriginal.width,
            decodedOriginal.height,
            orientationMatrix,
            true
        ).also { if (it != decodedOriginal) decodedOriginal.recycle() }
    }
    // The outer catch recycles the oriented bitmap on any failure, including the final "too large"
    // error, and then rethrows.
    try {
        // Shrink the longest edge step by step, trying lower JPEG qualities at each size
        val maxEdges = listOf(2_000, 1_600, 1_200)
        val qualities = listOf(92, 82, 72)
        for (maxEdge in maxEdges) {
            // The scale never exceeds 1, so images are never enlarged. For example, 2400×1800 with
            // maxEdge 2000 gives 0.833, which yields 2000×1500.
            val scale = minOf(1f, maxEdge.toFloat() / maxOf(bitmap.width, bitmap.height))
            val output = if (scale < 1f) {
                Bitmap.createScaledBitmap(
                    bitmap,
                    (bitmap.width * scale).toInt().coerceAtLeast(1),
                    (bitmap.height * scale).toInt().coerceAtLeast(1),
                    true
                )
            } else bitmap
            try {
                for (quality in qualities) {
                    // Each quality level re-encodes the same bitmap into a fresh buffer.
                    val bytes = ByteArrayOutputStream().use { stream ->
                        output.compress(Bitmap.CompressFormat.JPEG, quality, stream)
                        stream.toByteArray()
                    }
                    // The order runs from the largest edge and highest quality downward, so the
                    // first result under the limit keeps the most detail. Both bitmaps are freed
                    // before returning.
                    if (bytes.size <= SHARED_FILE_LIMIT) {
                        if (output != bitmap) output.recycle()
                        bitmap.recycle()
                        return bytes
                    }
                }
            } catch (failure: Throwable) {
                if (output != bitmap) output.recycle()
                throw failure
            }
            // The scaled copy is released before the next, smaller edge is tried.
            if (output != bitmap) output.recycle()
        }
        // This is reached only after all nine size and quality combinations exceed the limit.
        error("La foto es demasiado grande para publicar. Selecciona una imagen más pequeña.")
    } catch (failure: Throwable) {
        bitmap.recycle()
        throw failure
    }
}

/**
 * This function throws on a missing doctor role, a changed session, a size or decode failure, or a
 * Firestore write error. publishAttachmentAndReport turns those into status text.
 */
suspend fun publishAttachment(
    patient: String,
    kind: String,
    file: File,
    mime: String,
    title: String,
    date: String
) {
    check(CloudSession.isDoctor()) { "Ingresa con la cuenta del médico." }
    // The uid is captured now so it can be compared after the slow compression step.
    val doctorUid = CloudSession.auth.currentUser!!.uid
    val collection = attachmentCollection(patient, kind)
    // Decoding and compression run on the IO dispatcher, so the caller's thread is not blocked.
    val bytes = withContext(Dispatchers.IO) { shareBytes(file, mime) }
    // The session may have changed while the file was being prepared
    check(CloudSession.isDoctor() && CloudSession.auth.currentUser?.uid == doctorUid) {
        "Sesión cerrada. Vuelve a ingresar."
    }
    // Non-PDF files have been re-encoded by shareBytes, so they are stored as JPEG whatever their
    // original mime was.
    val storedMime = if (mime == "application/pdf") mime else "image/jpeg"
    // The Firestore task is bridged into a suspension. A write failure resumes with its exception,
    // and that exception is rethrown at this call. The document id is the file name without
    // extension, so publishing a file with the same name again overwrites the earlier entry. The
    // title is cut to 200 characters.
    suspendCoroutine<Unit> { continuation ->
        collection.document(file.nameWithoutExtension).set(
            mapOf(
                "name" to title.take(200),
                "date" to date,
                "mime" to storedMime,
                "content" to Blob.fromBytes(bytes),
                "publishedAt" to FieldValue.serverTimestamp()
            )
        ).addOnSuccessListener {
            continuation.resume(Unit)
        }.addOnFailureListener {
            continuation.resumeWithException(it)
        }
    }
}

@Composable
fun PublishAttachmentButton(
    patient: String,
    kind: String,
    file: File,
    mime: String,
    title: String,
    date: String
) {
    // The state is keyed by the file path, so switching to another file starts with an empty
    // message and an enabled button.
    val scope = rememberCoroutineScope()
    val publishKey = file.path
    val publishingState = remember(publishKey) { mutableStateOf(false) }
    val messageState = remember(publishKey) { mutableStateOf("") }
    var publishing by publishingState
    var message by messageState
    // Non-doctors get no button and no message. The remember calls above still run on every
    // composition.
    if (!CloudSession.isDoctor()) return
    OutlinedButton(
        onClick = {
            publishing = true
            message = "Publicando… Se requiere conexión."
            // publishAttachmentAndReport clears publishing after both success and failure, so the
            // button is always re-enabled.
            scope.launch { publishAttachmentAndReport(patient, kind, file, mime, title, date, messageState, publishingState) }
        },
        enabled = !publishing
    ) { Text(if (publishing) "Publicando…" else "Publicar en el panel del paciente") }
    // This text shows the progress, success or failure text written by publishAttachmentAndReport.
    if (message.isNotBlank()) Text(message, style = MaterialTheme.typography.bodySmall)
}

@Composable
fun SharedAttachmentsPanel(patient: String, kind: String, editable: Boolean) {
    val context = LocalContext.current
    val currentUid = CloudSession.auth.currentUser?.uid
    // Deletion also requires the signed-in uid to equal CloudSession.doctorUid, not just the
    // doctor role.
    val canDelete = editable && CloudSession.isDoctor() && currentUid == CloudSession.doctorUid
    // These states are keyed by user, patient and kind, so changing any of them discards the old
    // list, status and pending deletion.
    var docs by remember(currentUid, patient, kind) {
        mutableStateOf<List<DocumentSnapshot>>(emptyList())
    }
    var status by remember(currentUid, patient, kind) {
        mutableStateOf("Cargando archivos publicados…")
    }
    var pendingDelete by remember(currentUid, patient, kind) {
        mutableStateOf<DocumentSnapshot?>(null)
    }
    // The listener is re-registered whenever the same three keys change. It receives at most the
    // 30 newest documents by publishedAt.
    DisposableEffect(currentUid, patient, kind) {
        val registration = attachmentCollection(patient, kind)
            .orderBy("publishedAt", Query.Direction.DESCENDING)
            .limit(30)
            .addSnapshotListener { snapshot, failure ->
                // Ignore updates that arrive after the signed-in user changed
                if (CloudSession.auth.currentUser?.uid != currentUid) return@addSnapshotListener
                if (failure != null) {
                    docs = emptyList()
                    status = "No se pudieron cargar los archivos publicados: " +
                        failure.localizedMessage
                } else {
                    // Documents without a content blob are left out of the list.
                    docs = snapshot?.documents?.filter { it.getBlob("content") != null }
                        .orEmpty()
                    // An empty status means live server data with at least one document. A cached
                    // snapshot adds the offline notice.
                    status = when {
                        docs.isEmpty() -> "Todavía no hay archivos publicados."
                        snapshot?.metadata?.isFromCache == true ->
                            "Mostrando copias disponibles sin conexión."
                        else -> ""
                    }
                }
            }
        // Removing the registration when the keys change or the panel leaves composition stops
        // updates for the old query.
        onDispose { registration.remove() }
    }
    // The dialog stays open while pendingDelete is set. Confirming clears it first and rechecks
    // the doctor role before deleting. A successful delete also reaches the snapshot listener,
    // which drops the row.
    pendingDelete?.let { document ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            title = { Text("¿Retirar esta publicación?") },
            text = { Text("El paciente dejará de verla en su panel.") },
            confirmButton = {
                TextButton(onClick = {
                    pendingDelete = null
                    if (CloudSession.isDoctor()) {
                        document.reference.delete()
                            .addOnSuccessListener { status = "Publicación retirada." }
                            .addOnFailureListener {
                                status = "No se pudo retirar: ${it.localizedMessage}"
                            }
                    }
                }) { Text("Retirar") }
            },
            dismissButton = { TextButton(onClick = { pendingDelete = null }) { Text("Cancelar") } }
        )
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (canDelete) {
            Text("Publicados en el panel del paciente", style = MaterialTheme.typography.titleMedium)
        }
        if (status.isNotBlank()) Text(status, style = MaterialTheme.typography.bodySmall)
        if (docs.isNotEmpty()) {
            Text(
                "Últimas 30 publicaciones · más recientes primero",
                style = MaterialTheme.typography.bodySmall
            )
        }
        docs.forEach { document ->
            key(document.id, document.getTimestamp("publishedAt")) {
                val name = document.getString("name") ?: "Archivo"
                val mime = document.getString("mime") ?: "image/jpeg"
                // remember has no keys here, so its lifetime is bound to the enclosing key block.
                val previewFile = remember { mutableStateOf<File?>(null) }
                val failed = remember { mutableStateOf(false) }
                // failed becomes true when loadPreviewFile returns null, which happens for a
                // missing blob, an oversized blob or a write error.
                LaunchedEffect(currentUid, document.id, document.getTimestamp("publishedAt")) {
                    previewFile.value = withContext(Dispatchers.IO) {
                        loadPreviewFile(document, context, currentUid, patient, kind, mime)
                    }
                    failed.value = previewFile.value == null
                }
                HorizontalDivider()
                Text(name, style = MaterialTheme.typography.titleSmall)
                Text(document.getString("date") ?: "", style = MaterialTheme.typography.bodySmall)
                previewFile.value?.let { file ->
                    InlineLocalFilePreview(file, mime, name)
                    if (mime == "application/pdf") {
                        OutlinedButton(onClick = {
                            runCatching {
                                // The URI comes from the FileProvider authority packageName +
                                // ".labs", with read permission granted to the chosen viewer. Any
                                // exception while building the URI or starting the activity shows
                                // the viewer message.
                                context.startActivity(
                                    Intent.createChooser(
                                        Intent(Intent.ACTION_VIEW)
                                            .setDataAndType(
                                                FileProvider.getUriForFile(
                                                    context,
                                                    "${context.packageName}.labs",
                                                    file
                                                ),
                                                mime
                                            )
                                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                                        "Abrir PDF"
                                    )
                                )
                            }
                                .onFailure {
                                    status = "Necesitas un visor compatible para abrir el PDF completo."
                                }
                        }) { Text("Abrir PDF completo") }
                    }
                } ?: Text(if (failed.value) "No se pudo mostrar el archivo." else "Cargando imagen…")
                // Only the doctor account in an editable panel sees the remove button, which opens
                // the confirmation dialog.
                if (canDelete) TextButton(onClick = { pendingDelete = document }) {
                    Text("Retirar del paciente")
                }
            }
        }
    }
}
