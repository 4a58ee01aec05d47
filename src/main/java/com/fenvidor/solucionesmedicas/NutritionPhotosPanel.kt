/*
 * Lets the treating doctor keep nutrition guide images for one patient in app-private storage,
 * publish them, share copies and delete them, while every viewer sees the published attachments.
 * Each guide on disk is a pair: a JSON metadata file and an image with the same base name, whose
 * extension comes from the stored MIME type. localGuides rebuilds the list from those pairs,
 * newest first. The panel keeps its list, status text, busy flag and pending deletion in state
 * holders keyed on user and patient. It passes the holders themselves to savePhoto and
 * DeletePhotoAction so that work running in coroutines can write results back. The busy flag gates
 * the picker result, every button and the delete dialog.
 */
package com.fenvidor.solucionesmedicas

import android.content.ClipData
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.File
import java.security.MessageDigest
import java.time.YearMonth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Any MIME type other than PNG or WebP, including "image/jpeg" and unknown types, maps to "jpg";
 * for example "image/webp" gives "webp".
 */
fun guideExtension(mime: String): String = when (mime) {
    "image/png" -> "png"
    "image/webp" -> "webp"
    else -> "jpg"
}

/**
 * listFiles returns null when the folder does not exist yet, and orEmpty turns that into an empty
 * list, so a patient with no saved guides yields no records. Sorting by lastModified puts the most
 * recently written metadata first.
 */
fun localGuides(directory: File): List<LocalGuide> =
    directory.listFiles().orEmpty()
        .filter { file -> file.extension == "json" }
        .sortedByDescending { file -> file.lastModified() }
        .mapNotNull { metadata ->
            runCatching {
                // getString throws when "mime" or "title" is missing, and JSONObject throws on
                // malformed text; runCatching with getOrNull drops that single entry instead of
                // failing the whole list.
                val data = JSONObject(metadata.readText())
                // The image path is derived, not stored: "abc.json" with mime "image/png" resolves
                // to "abc.png" in the same folder.
                val image = File(
                    directory,
                    "${metadata.nameWithoutExtension}.${guideExtension(data.getString("mime"))}"
                )
                // Metadata whose image file is gone is skipped, so a half-written or half-deleted
                // pair never shows up.
                if (image.isFile) {
                    LocalGuide(image, data.getString("title"), data.getString("mime"))
                } else null
            }.getOrNull()
        }

@Composable
fun NutritionPhotosPanel(patient: String, editable: Boolean) {
    val context = LocalContext.current
    val user = CloudSession.auth.currentUser?.uid
    // Editing requires all three conditions together: the caller allows it, the session is a
    // doctor, and the signed-in uid equals the patient's doctor uid.
    val canEdit = editable && CloudSession.isDoctor() && user == CloudSession.doctorUid
    // Folder per user and patient, named by the SHA-256 hex of "uid:patient"
    val directory = remember(user, patient) {
        // Kotlin interpolates a null uid as the text "null", so the digest input is always
        // defined; the hex string is 64 characters, two per digest byte.
        val key = MessageDigest.getInstance("SHA-256")
            .digest("$user:$patient".toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        File(context.filesDir, "local_guides/$key")
    }
    val scope = rememberCoroutineScope()
    // These are kept as State objects rather than plain delegated vars so they can be handed to
    // coroutine helpers; keying on user and patient resets them when either changes.
    val recordsState = remember(user, patient) { mutableStateOf<List<LocalGuide>>(emptyList()) }
    val statusState = remember(user, patient) { mutableStateOf("") }
    val busyState = remember(user, patient) { mutableStateOf(false) }
    var records by recordsState
    var status by statusState
    var busy by busyState
    var title by remember(user, patient) {
        mutableStateOf("Guía ${YearMonth.now()}")
    }
    var publishSelected by remember(user, patient) { mutableStateOf(false) }
    val pendingDeleteState = remember(user, patient) { mutableStateOf<LocalGuide?>(null) }
    var pendingDelete by pendingDeleteState

    // The list is read from disk on the IO dispatcher and only for editors. canEdit is not a key,
    // so the effect reruns only when user or patient changes.
    LaunchedEffect(user, patient) {
        if (canEdit) {
            records = withContext(Dispatchers.IO) { LocalGuidesLoader(directory)() }
        }
    }

    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri != null && !busy && canEdit) {
            // The publish choice is captured and then reset, so it defaults to not publishing
            // unless the primary button sets it again before the next pick.
            val shouldPublish = publishSelected
            publishSelected = false
            // The title falls back when blank and is capped at 200 characters; for example "   "
            // becomes "Guía nutricional".
            val guideTitle = title.trim().ifBlank { "Guía nutricional" }.take(200)
            // busy is set synchronously before the coroutine starts, so a second result or a
            // button press in the same frame is already blocked.
            busy = true
            status = "Guardando foto en este dispositivo…"
            // savePhoto checks type, size and image, lists the folder again, publishes when asked
            // and clears busy.
            scope.launch { savePhoto(user.orEmpty(), context, uri, directory, guideTitle, shouldPublish, recordsState, statusState, patient, busyState) }
        }
    }

    // The dialog exists only while a record is pending. Dismissing is ignored during a running
    // delete, so the dialog stays until the action clears it.
    pendingDelete?.let { record ->
        AlertDialog(
            onDismissRequest = { if (!busy) pendingDelete = null },
            title = { Text("¿Eliminar esta imagen?") },
            text = {
                Text("${record.title}\nSe eliminará de este paciente en este dispositivo. Las copias que ya compartiste se conservan.")
            },
            confirmButton = {
                TextButton(
                    enabled = !busy,
                    colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
                    onClick = {
                        busy = true
                        scope.launch { DeletePhotoAction(canEdit, user.orEmpty(), record, directory, busyState, pendingDeleteState, recordsState, statusState)() }
                    }
                ) { Text("Eliminar") }
            },
            dismissButton = {
                TextButton(enabled = !busy, onClick = { pendingDelete = null }) { Text("Cancelar") }
            }
        )
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text("Imágenes del régimen nutricional", style = MaterialTheme.typography.titleMedium)
        if (canEdit) {
            Text(
                "Conserva el original en este dispositivo y publica las fotos que quieras mostrar al paciente.",
                style = MaterialTheme.typography.bodySmall
            )
            OutlinedTextField(
                value = title,
                onValueChange = { title = it.take(200) },
                label = { Text("Descripción de la imagen") },
                modifier = Modifier.fillMaxWidth()
            )
            Text(
                "Guarda la imagen generada por ChatGPT en el teléfono. Revisa las porciones, alergias y legibilidad antes de subirla.",
                style = MaterialTheme.typography.bodySmall
            )
            // This button marks the next pick for publishing, and the outlined button below clears
            // that mark. Both restrict the picker to the same three MIME types.
            Button(
                onClick = {
                    publishSelected = true
                    picker.launch(arrayOf("image/jpeg", "image/png", "image/webp"))
                },
                enabled = !busy,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(if (busy) "Guardando…" else "Subir imagen y compartir con el paciente")
            }
            if (status.isNotBlank()) {
                Text(status, style = MaterialTheme.typography.bodySmall)
            }
            OutlinedButton(
                onClick = {
                    publishSelected = false
                    picker.launch(arrayOf("image/jpeg", "image/png", "image/webp"))
                },
                enabled = !busy,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Guardar imagen en este dispositivo")
            }
            Text(
                "JPG, PNG o WebP · máximo 20 MB. Se conservan al actualizar; se eliminan al desinstalar o borrar los datos de la app.",
                style = MaterialTheme.typography.bodySmall
            )
            if (records.isEmpty()) {
                Text("Sin fotos guardadas en este dispositivo.")
            } else {
                records.forEach { record ->
                    Text(record.title, style = MaterialTheme.typography.titleSmall)
                    InlineLocalFilePreview(
                        file = record.image,
                        mime = record.mime,
                        caption = record.title
                    )
                    // The date passed is today's date at composition time, not the date the image
                    // was saved.
                    PublishAttachmentButton(
                        patient = patient,
                        kind = "nutritionPhotos",
                        file = record.image,
                        mime = record.mime,
                        title = record.title,
                        date = java.time.LocalDate.now().toString()
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        OutlinedButton(
                            enabled = !busy,
                            onClick = {
                                runCatching {
                                    // getUriForFile throws when the authority is not a
                                    // FileProvider declared in the manifest or when the file lies
                                    // outside its configured paths; runCatching turns that into
                                    // the status message.
                                    val uri = FileProvider.getUriForFile(
                                        context,
                                        "${context.packageName}.labs",
                                        record.image
                                    )
                                    context.startActivity(
                                        Intent.createChooser(
                                            Intent(Intent.ACTION_SEND).apply {
                                                type = record.mime
                                                putExtra(Intent.EXTRA_STREAM, uri)
                                                // The URI is also set as ClipData so that the
                                                // read-permission flag reaches the receiving app
                                                // through the chooser.
                                                clipData = ClipData.newRawUri("Guía", uri)
                                                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                            },
                                            "Compartir guía"
                                        )
                                    )
                                }.onFailure {
                                    // This also covers a failing startActivity, such as when no
                                    // activity can handle the intent.
                                    status = "No se pudo compartir. Comprueba que tienes una app compatible."
                                }
                            }
                        ) { Text("Compartir copia") }
                    }
                    // Pressing here only marks the record; deletion happens after confirmation in
                    // the dialog.
                    TextButton(
                        enabled = !busy,
                        colors = ButtonDefaults.textButtonColors(
                            contentColor = MaterialTheme.colorScheme.error
                        ),
                        onClick = { pendingDelete = record }
                    ) { Text("Eliminar") }
                }
            }
        }
        if (canEdit) {
            Text(
                "Se publica una copia adaptada de la foto. Revisa que el texto sea legible.",
                style = MaterialTheme.typography.bodySmall
            )
        }
        // Shown to editors and viewers alike, with edit rights passed through.
        SharedAttachmentsPanel(patient, "nutritionPhotos", canEdit)
        // Editors already see the status inside the editing block, so it is repeated here only for
        // viewers.
        if (!canEdit && status.isNotBlank()) {
            Text(status, style = MaterialTheme.typography.bodySmall)
        }
    }
}
