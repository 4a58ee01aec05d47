/*
 * Holds one appointment's patient, time and reason, with status defaulting to "Confirmada".
 */
package com.fenvidor.solucionesmedicas

data class Appointment(
    val patient: String,
    val time: String,
    val reason: String,
    val status: String = "Confirmada"
)
