package com.fenvidor.solucionesmedicas

import java.io.File
import java.time.LocalDate
import org.json.JSONObject

/**
 * Updates the exam-analysis date while keeping the record's saved timestamp. Requires the edit
 * capability and verifies uid + canonical parent like the deleter.
 */
fun saveExamDate(
    canEdit: Boolean,
    uid: String,
    doc: LocalLab,
    directory: File,
    date: LocalDate,
): Result<Unit> = runCatching {
    check(canEdit && CloudSession.auth.currentUser?.uid == uid) { "Sesión cerrada. Vuelve a ingresar." }
    check(doc.file.canonicalFile.parentFile == directory.canonicalFile && doc.file.isFile) { "Archivo no válido." }
    val sidecar = File(directory, doc.file.nameWithoutExtension + ".json")
    val updated = JSONObject(sidecar.readText())
        .put("examDate", date.toString())
        .put("savedAt", doc.savedAt)
    val temporary = File(directory, doc.file.nameWithoutExtension + ".date-tmp")
    try {
        // Writing a separate file first leaves the current sidecar intact if this write fails.
        temporary.writeText(updated.toString())
        check(temporary.renameTo(sidecar)) { "No se pudo guardar la fecha." }
    } finally {
        temporary.delete()
    }
}
