package com.fenvidor.solucionesmedicas

/**
 * Control de seguimiento deportivo: cada registro es inmutable y permite comparar datos.
 */
data class SportControl(
    val date: String,
    val sport: String,
    val trainingHoursWeek: Double,
    val restingHr: Int,
    val note: String,
)
