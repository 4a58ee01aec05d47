/*
 * Keeps a patient's lab and exam files in app-private storage on this device and shows them in a
 * Compose panel, where a managing doctor can add, date, open, share, publish and delete them. Each
 * saved exam is a pair of files with the same base name: the document itself and a JSON sidecar
 * holding its name, MIME type, optional exam date and save time. readLocalLabs rebuilds the list
 * from those pairs. LabsPanel holds the list, status text and busy flag in MutableState objects
 * and hands them to suspend helpers that change files and write results back.
 */
package com.fenvidor.solucionesmedicas

import android.app.DatePickerDialog
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

private val labDateFormat = DateTimeFormatter.ofPattern("dd/MM/yyyy")
/**
 * Any MIME type not listed falls back to "jpg", so the extension chosen here must match the one
 * used when the file was saved, or the pair will not be found.
 */
fun labExtension(mime: String) = when (mime) {
    "application/pdf" -> "pdf"
    "image/png" -> "png"
    "image/webp" -> "webp"
    else -> "jpg"
}
/**
 * The first sort by modification time is kept as a tiebreak, because the final sortedWith is
 * stable when both sortDate and savedAt are equal.
 */
fun readLocalLabs(directory: File): List<LocalLab> =
    (directory.listFiles() ?: emptyArray()).filter { it.extension == "json" }
        .sortedByDescending { it.lastModified() }
        .mapNotNull { metadata -> runCatching {
            // Any parse error, a missing "mime" or "name", or an unreadable file makes runCatching
            // return null, so that entry is skipped rather than failing the whole list.
            val values = JSONObject(metadata.readText())
            val mime = values.getString("mime")
            val file = File(directory, "${metadata.nameWithoutExtension}.${labExtension(mime)}")
            // An absent or malformed examDate becomes null instead of rejecting the entry; the
            // panel then labels it as having no exam date.
            val date = runCatching { LocalDate.parse(values.optString("examDate")) }.getOrNull()
            val savedAt = values.optLong("savedAt", metadata.lastModified())
            // A sidecar whose document is missing is dropped, so orphaned metadata never shows up
            // as an exam.
            if (!file.isFile) null else LocalLab(file, values.getString("name"), mime, date, savedAt)
        }.getOrNull() }
        .sortedWith(compareByDescending<LocalLab> { it.sortDate }.thenByDescending { it.savedAt })

@Composable
fun LabsPanel(patient: String, editable: Boolean) {
    val context = LocalContext.current
    val currentUser = CloudSession.auth.currentUser
    val uid = currentUser?.uid
    // Managing requires all three: an editable panel, a doctor session, and the signed-in uid
    // equal to CloudSession.doctorUid.
    val canManage = editable && CloudSession.isDoctor() && uid == CloudSession.doctorUid
    // Folder per signed-in user and patient, named by a SHA-256 hash of both
    val directory = remember(uid, patient) {
        // "%02x" turns each of the 32 digest bytes into two hex digits, giving a 64-character
        // folder name.
        val key = MessageDigest.getInstance("SHA-256")
            .digest("$uid:$patient".toByteArray())
            .joinToString("") { "%02x".format(it) }
        File(context.filesDir, "local_labs/$key")
    }
    val scope = rememberCoroutineScope()
    // These states are kept as MutableState objects so suspend helpers can write them directly;
    // keying on uid and patient resets them when either changes.
    val labsState = remember(uid, patient) { mutableStateOf<List<LocalLab>>(emptyList()) }
    val statusState = remember(uid, patient) { mutableStateOf("") }
    val busyState = remember(uid, patient) { mutableStateOf(false) }
    var labs by labsState
    var status by statusState
    var busy by busyState
    var examDate by remember(uid, patient) { mutableStateOf(LocalDate.now()) }
    val deletingState = remember(uid, patient) { mutableStateOf<LocalLab?>(null) }
    var deleting by deletingState
    // The directory is read on the IO dispatcher. It is read only if canManage is true when the
    // effect starts, otherwise labs stays empty.
    LaunchedEffect(uid, patient) {
        if (canManage) labs = withContext(Dispatchers.IO) { readLabs(directory) }
    }

    fun choose(initial: LocalDate, onPicked: (LocalDate) -> Unit) {
        // DatePickerDialog months are zero-based and LocalDate months are one-based, so March is
        // passed as 2 and comes back as 2 + 1 = 3.
        DatePickerDialog(context, { _, y, m, d -> onPicked(LocalDate.of(y, m + 1, d)) },
            initial.year, initial.monthValue - 1, initial.dayOfMonth).show()
    }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null && !busy && canManage) {
            // The date is captured at pick time, so changing the date button while saving does not
            // alter this exam.
            val chosenDate = examDate
            busy = true; status = "Guardando examen en este dispositivo…"
            // savePickedExam checks type, size and content, lists the folder again and clears busy.
            scope.launch { savePickedExam(uid.orEmpty(), context, uri, directory, chosenDate, busyState, labsState, statusState) }
        }
    }
    // The dialog shows while deleting is non-null, and it cannot be dismissed while an operation
    // is running.
    deleting?.let { document ->
        AlertDialog(onDismissRequest = { if (!busy) deleting = null }, title = { Text("Eliminar examen") },
            text = { Text("${document.name}\nSe eliminará de este paciente en este dispositivo. Las copias compartidas se conservan.") },
            confirmButton = { TextButton(enabled = !busy, colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
                onClick = {
                    busy = true
                    scope.launch { deleteLabAndRefresh(canManage, uid.orEmpty(), document, directory, labsState, busyState, deletingState, statusState) }
                }) { Text("Eliminar") } },
            dismissButton = { TextButton(enabled = !busy, onClick = { deleting = null }) { Text("Cancelar") } })
    }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Laboratorios y exámenes")
        // Only a managing doctor sees the device-local list; everyone else sees only the shared
        // panel below.
        if (canManage) {
            Text("Conserva el original en este dispositivo y publica los archivos que quieras mostrar al paciente.", style = MaterialTheme.typography.bodySmall)
            OutlinedButton(enabled = !busy, onClick = { choose(examDate) { examDate = it } }) { Text("Fecha del examen: ${examDate.format(labDateFormat)} · Cambiar") }
            OutlinedButton(enabled = !busy, onClick = { picker.launch(arrayOf("application/pdf", "image/jpeg", "image/png", "image/webp")) }) { Text("Agregar examen") }
            Text("PDF, JPG, PNG o WebP · máximo 20 MB. Actualizar conserva los archivos; desinstalar o borrar los datos de la app los elimina.", style = MaterialTheme.typography.bodySmall)
            if (labs.isNotEmpty()) Text("Más recientes primero", style = MaterialTheme.typography.bodySmall)
            if (labs.isEmpty()) Text("Sin exámenes guardados en este dispositivo.")
            labs.forEach { document ->
                HorizontalDivider()
                // Without an exam date, the header falls back to sortDate and says the exam date
                // is missing.
                Text(if (document.date != null) "Fecha del examen: ${document.date.format(labDateFormat)}" else "Guardado: ${document.sortDate.format(labDateFormat)} · Fecha del examen sin indicar", style = MaterialTheme.typography.titleSmall)
                Text(document.name, style = MaterialTheme.typography.titleSmall)
                InlineLocalFilePreview(document.file, document.mime, document.name)
                // LocalDate.toString gives ISO yyyy-MM-dd, for example 2024-03-05, rather than the
                // dd/MM/yyyy shown on screen.
                PublishAttachmentButton(patient, "labs", document.file, document.mime, document.name, document.sortDate.toString())
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Only PDFs get an Open button. getUriForFile or startActivity can throw, for
                    // example when no viewer app exists, and runCatching turns that into a status
                    // message.
                    if (document.mime == "application/pdf") OutlinedButton(enabled = !busy, onClick = { runCatching {
                        val given = FileProvider.getUriForFile(context, "${context.packageName}.labs", document.file)
                        context.startActivity(Intent.createChooser(Intent(Intent.ACTION_VIEW).setDataAndType(given, document.mime).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "Abrir examen"))
                        status = ""
                    }.onFailure { status = "El examen está guardado. Necesitas un visor compatible para abrirlo." } }) { Text("Abrir") }
                    OutlinedButton(enabled = !busy, onClick = { runCatching {
                        val given = FileProvider.getUriForFile(context, "${context.packageName}.labs", document.file)
                        // The URI goes both in EXTRA_STREAM and in clipData, so the
                        // read-permission flag also covers the attached stream for the receiving
                        // app.
                        val send = Intent(Intent.ACTION_SEND).apply { type = document.mime; putExtra(Intent.EXTRA_STREAM, given); clipData = ClipData.newRawUri("Examen", given); addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) }
                        context.startActivity(Intent.createChooser(send, "Compartir examen"))
                    }.onFailure { status = "No se pudo compartir. Comprueba que tienes una app compatible." } }) { Text("Compartir") }
                }
                // The picker starts at the stored exam date or, if there is none, at sortDate.
                // Busy is set before the helper runs so every button is disabled until it
                // finishes.
                TextButton(enabled = !busy, onClick = { choose(document.date ?: document.sortDate) { selected ->
                    busy = true
                    scope.launch { changeExamDate(canManage, uid.orEmpty(), document, directory, selected, labsState, busyState, statusState) }
                } }) { Text("Fecha") }
                // This only stages the document; the confirmation dialog above does the actual
                // deletion.
                TextButton(enabled = !busy, colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error), onClick = { deleting = document }) { Text("Eliminar") }
            }
        }
        if (canManage) Text("Fotos: se publica una copia adaptada. PDF: máximo 750 KB. Revisa que el contenido publicado sea legible.", style = MaterialTheme.typography.bodySmall)
        // The shared attachments panel is shown to every viewer, and canManage decides what it
        // allows.
        SharedAttachmentsPanel(patient, "labs", canManage)
        // Status is cleared by a successful Open and is shown only when it holds text.
        if (status.isNotBlank()) Text(status, style = MaterialTheme.typography.bodySmall)
    }
}
