package com.fenvidor.solucionesmedicas

/**
 * Control pediátrico de crecimiento, como lo guarda PediatricsPanel: sexo para las tablas OMS
 * ("boys"/"girls"), nacimiento y fecha ISO, peso en kg, longitud o talla en cm y si se midió
 * acostado.
 */
data class PediatricControl(
    val date: String,
    val sex: String,
    val birth: String,
    val weight: Double,
    val height: Double,
    val lying: Boolean,
    val note: String,
)
