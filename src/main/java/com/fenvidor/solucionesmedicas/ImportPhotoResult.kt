/*
 * Copies a user-picked image from a content URI into the guides folder under a random UUID name,
 * alongside a JSON file holding its title and MIME type. The bytes go to a .tmp file first, are
 * size-capped and decoded for bounds only, then renamed to the final extension if the data is
 * valid and the session still matches. Any failure deletes all three files. It returns the
 * reloaded list plus the new guide.
 */
package com.fenvidor.solucionesmedicas

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.util.UUID
import org.json.JSONObject

internal class ImportPhotoResult(
    private val uid: String,
    private val context: Context,
    private val uri: Uri,
    private val directory: File,
    private val photoTitle: String
) {
    operator fun invoke(): Result<Pair<List<LocalGuide>, LocalGuide>> = runCatching {
        if (CloudSession.auth.currentUser?.uid != uid) error("Sesión cerrada. Vuelve a ingresar.")
        val mime = context.contentResolver.getType(uri)
        // A null or unlisted MIME type fails here, which is what keeps the later mime!! from being
        // null.
        require(mime in listOf("image/jpeg", "image/png", "image/webp")) { "Selecciona JPG, PNG o WebP." }
        if (!directory.isDirectory && !directory.mkdirs()) error("No se pudo crear la carpeta de fotos.")
        val id = UUID.randomUUID().toString()
        val temp = File(directory, "$id.tmp")
        val image = File(directory, "$id.${guideExtension(mime!!)}")
        val metadata = File(directory, "$id.json")
        try {
            context.contentResolver.openInputStream(uri)?.use { source ->
                temp.outputStream().use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    var copied = 0L
                    while (true) {
                        val read = source.read(buffer)
                        if (read < 0) break
                        copied += read
                        // The total is checked before writing, so the temp file never exceeds
                        // 20,971,520 bytes; a read that brings the total to 20,971,521 aborts the
                        // import.
                        require(copied <= 20 * 1024 * 1024) { "Máximo 20 MB por foto." }
                        output.write(buffer, 0, read)
                    }
                }
            } ?: error("No se pudo abrir la foto seleccionada.")
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(temp.path, bounds)
            require(bounds.outWidth > 0 && bounds.outHeight > 0) { "El archivo no es una imagen válida." }
            // The session is checked again after the copy and decode, just before the file takes
            // its final name.
            if (CloudSession.auth.currentUser?.uid != uid) error("Sesión cerrada. Vuelve a ingresar.")
            if (!temp.renameTo(image)) error("No se pudo guardar la fotografía.")
            metadata.writeText(JSONObject().put("title", photoTitle).put("mime", mime).toString())
        } catch (error: Exception) {
            temp.delete()
            image.delete()
            metadata.delete()
            throw error
        }
        localGuides(directory) to LocalGuide(image, photoTitle, mime)
    }
}
