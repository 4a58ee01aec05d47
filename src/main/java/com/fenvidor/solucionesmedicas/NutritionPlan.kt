package com.fenvidor.solucionesmedicas

/** Plan nutricional: calorías, macronutrientes, comidas, lista de compra y notas. */
data class NutritionPlan(
    val title: String,
    val kcal: Int,
    val proteinG: Int,
    val carbsG: Int,
    val fatG: Int,
    val meals: List<Meal>,
    val shoppingList: List<String>,
    val notes: String = ""
)
