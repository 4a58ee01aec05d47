package com.fenvidor.solucionesmedicas

import java.time.LocalDate

/** Datos clínicos del paciente, con su historial de peso por fecha. */
data class NutritionRequest(
    val age: Int,
    val heightCm: Double,
    val goal: String,
    val activity: String,
    val clinical: String,
    val preferences: String,
    val history: String,
    val allergies: String,
    val weights: List<Pair<LocalDate, Double>>
)
