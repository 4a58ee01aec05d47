/*
 * Holds a medication's name, dose, next date and status as plain strings.
 */
package com.fenvidor.solucionesmedicas

data class Medication(
    val name: String,
    val dose: String,
    val nextDate: String,
    val status: String
)
