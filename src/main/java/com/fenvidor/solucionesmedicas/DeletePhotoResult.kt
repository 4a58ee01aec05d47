/*
 * Removes one guide's image and its matching JSON metadata file. It first checks edit rights, the
 * signed-in user and that the image sits directly in the guides folder, then returns the refreshed
 * list or a failure carrying a user-facing message.
 */
package com.fenvidor.solucionesmedicas

import java.io.File

internal class DeletePhotoResult(
    private val canEdit: Boolean,
    private val uid: String,
    private val doc: LocalGuide,
    private val directory: File
) {
    operator fun invoke(): Result<List<LocalGuide>> = runCatching {
        if (!canEdit || CloudSession.auth.currentUser?.uid != uid) error("Sesión cerrada. Vuelve a ingresar.")
        // Only photos stored directly inside the guides folder may be removed.
        if (doc.image.canonicalFile.parentFile != directory.canonicalFile) error("Foto no válida.")
        // A missing image is not an error; only a failed delete stops the metadata cleanup.
        if (doc.image.exists() && !doc.image.delete()) error("No se pudo eliminar la foto.")
        val metadata = File(directory, doc.image.nameWithoutExtension + ".json")
        if (metadata.exists() && !metadata.delete()) error("La foto se eliminó, pero no se pudo limpiar su registro.")
        localGuides(directory)
    }
}
