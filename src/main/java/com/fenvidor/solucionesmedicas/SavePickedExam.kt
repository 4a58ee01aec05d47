/*
 * Imports a picked PDF or image from a content Uri into the local exams directory, with all file
 * work on the IO dispatcher inside runCatching. It checks the session and MIME type, copies the
 * file to a temp file under a 20 MB cap and checks the content. Then it renames the temp file to
 * its final name, writes a JSON metadata file and rereads the directory. Any exception removes all
 * three files, and the Result then drives the list, busy flag and status text.
 */
package com.fenvidor.solucionesmedicas

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import androidx.compose.runtime.MutableState
import java.io.File
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun savePickedExam(
    uid: String,
    context: Context,
    uri: Uri,
    directory: File,
    selectedDate: LocalDate,
    busy: MutableState<Boolean>,
    records: MutableState<List<LocalLab>>,
    status: MutableState<String>
) {
    val result = withContext(Dispatchers.IO) {
        runCatching {
            // Refuses the import unless the signed-in user is the uid the caller passed in.
            check(CloudSession.auth.currentUser?.uid == uid) { "Sesión cerrada. Vuelve a ingresar." }
            val mime = context.contentResolver.getType(uri)
            // A null type from the resolver is not in the list, so it fails here, and the mime!!
            // below cannot throw.
            require(mime in listOf("application/pdf", "image/jpeg", "image/png", "image/webp")) {
                "Selecciona PDF, JPG, PNG o WebP."
            }
            var displayName = "Examen"
            // A null cursor, an empty cursor or a null column value all keep the default name
            // "Examen".
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor ->
                    if (cursor.moveToFirst()) displayName = cursor.getString(0) ?: displayName
                }
            // mkdirs returns false when the folder already exists, so isDirectory must be tested
            // first.
            check(directory.isDirectory || directory.mkdirs()) { "No se pudo crear la carpeta de exámenes." }
            // One random base name links the temp, final and metadata files, so cleanup and later
            // reads can pair them.
            val id = UUID.randomUUID().toString()
            val temp = File(directory, "$id.tmp")
            val target = File(directory, "$id.${labExtension(mime!!)}")
            val metadata = File(directory, "$id.json")
            try {
                val input = context.contentResolver.openInputStream(uri)
                    ?: error("No se pudo abrir el archivo seleccionado.")
                input.use { source ->
                    temp.outputStream().use { output ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        var copied = 0L
                        while (true) {
                            val read = source.read(buffer)
                            if (read < 0) break
                            copied += read
                            // The check runs before the chunk is written, so the temp file never
                            // holds more than 20,971,520 bytes; a read that takes the total to
                            // 20,971,521 throws first.
                            require(copied <= 20L * 1024 * 1024) { "Máximo 20 MB por archivo." }
                            output.write(buffer, 0, read)
                        }
                    }
                }
                if (mime == "application/pdf") {
                    // Opening the file with PdfRenderer and asking for at least one page rejects
                    // empty or unreadable PDFs.
                    ParcelFileDescriptor.open(temp, ParcelFileDescriptor.MODE_READ_ONLY).use { fd ->
                        PdfRenderer(fd).use { renderer -> require(renderer.pageCount > 0) { "El PDF no contiene páginas." } }
                    }
                } else {
                    // Bounds-only decoding reads the image size without allocating pixels; an
                    // undecodable file leaves the sizes non-positive.
                    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeFile(temp.path, bounds)
                    require(bounds.outWidth > 0 && bounds.outHeight > 0) { "La imagen no es válida." }
                }
                // The session may have ended while the file was being copied.
                check(CloudSession.auth.currentUser?.uid == uid) { "Sesión cerrada. Vuelve a ingresar." }
                // renameTo reports failure by returning false, hence the check; the final name
                // appears only after the content was checked.
                check(temp.renameTo(target)) { "No se pudo guardar el archivo." }
                // The name is cut to 200 characters, and the date is stored in ISO form such as
                // 2024-03-05.
                metadata.writeText(
                    JSONObject()
                        .put("name", displayName.take(200))
                        .put("mime", mime)
                        .put("examDate", selectedDate.toString())
                        .put("savedAt", System.currentTimeMillis()).toString()
                )
            } catch (error: Exception) {
                // Deleting files that do not exist is harmless, so all three are removed;
                // rethrowing hands the error to runCatching.
                temp.delete(); target.delete(); metadata.delete(); throw error
            }
            readLocalLabs(directory)
        }
    }
    // Busy is cleared on both outcomes.
    busy.value = false
    result.onSuccess {
        records.value = it
        status.value = "Examen guardado en este dispositivo. Puedes abrirlo o compartirlo."
    }.onFailure {
        status.value = "No se pudo guardar el examen: ${it.message ?: "comprueba el espacio disponible"}"
    }
}
