package com.fenvidor.solucionesmedicas

import java.io.File

/**
 * Removes an exported PDF and its metadata sidecar. The authenticated uid and the edit capability
 * are re-verified; the file must resolve to a direct child of the canonical directory.
 *
 * The two stages report separately: a failed PDF deletion never reports success, and a failed
 * sidecar removal is reported with its own message even when the PDF itself is gone.
 */
fun deleteLocalLab(canEdit: Boolean, uid: String, doc: LocalLab, directory: File): Result<Unit> =
    runCatching {
        check(canEdit && CloudSession.auth.currentUser?.uid == uid) { "Sesión cerrada. Vuelve a ingresar." }
        val canonicalDirectory = directory.canonicalFile
        // Canonical comparison rejects paths reached through "..", symlinks or subfolders; only
        // direct children of the directory pass.
        check(doc.file.canonicalFile.parentFile == canonicalDirectory) { "Archivo no válido." }
        // An already missing PDF is not an error, so a retried delete still cleans up the sidecar.
        if (doc.file.exists()) {
            check(doc.file.delete()) { "No se pudo eliminar el archivo." }
        }
        val metadata = File(directory, doc.file.nameWithoutExtension + ".json")
        if (metadata.exists()) {
            check(metadata.delete()) { "Archivo eliminado; no se pudo limpiar su registro." }
        }
    }
