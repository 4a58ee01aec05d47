/*
 * Holds one patient's record as a read-only value that bundles identity, clinical text fields and
 * lists of related records.
 */
package com.fenvidor.solucionesmedicas

/**
 * Only name, age and lastControl have no defaults; the generated equals, hashCode and copy cover
 * all eighteen properties, including every list and nutritionPlan.
 */
data class Patient(
    val name: String,
    val age: Int,
    val lastControl: String,
    val allergies: String = "Sin alergias registradas",
    val history: String = "Sin antecedentes registrados",
    val evolutions: List<Evolution> = emptyList(),
    val medications: List<Medication> = emptyList(),
    val payments: List<Payment> = emptyList(),
    val isak: List<IsakAssessment> = emptyList(),
    val nutritionPlan: NutritionPlan? = null,
    val pediatricControls: List<PediatricControl> = emptyList(),
    val sportControls: List<SportControl> = emptyList(),
    val id: String = "",
    val cedula: String = "",
    val physician: String = "Tu médico tratante",
    val specialty: String = "Seguimiento clínico",
    val diagnosis: String = "Sin diagnóstico registrado",
    val nextAssessment: String = "Por programar"
)
