/*
 * Describes a saved lab file; sortDate uses its own date, or else the save time's date in the
 * device time zone.
 */
package com.fenvidor.solucionesmedicas

import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

data class LocalLab(val file: File, val name: String, val mime: String, val date: LocalDate?, val savedAt: Long) {
    val sortDate get() = date ?: Instant.ofEpochMilli(savedAt).atZone(ZoneId.systemDefault()).toLocalDate()
}
