package com.fenvidor.solucionesmedicas

import java.time.LocalDate

/** Convierte texto libre a número, aceptando coma decimal. @param text valor escrito. @return número finito o nulo si no puede utilizarse. */
fun sportsNumber(text: String): Double? =
    text.trim().replace(',', '.').toDoubleOrNull()?.takeIf { it.isFinite() }

/** Devuelve el mensaje del primer dato incorrecto del formulario. @param sport disciplina capturada. @param date fecha del control. @return mensaje de error o nulo si todo es válido. */
fun sportsValidation(
    sport: String,
    date: LocalDate,
    values: Map<String, String>,
    today: LocalDate = LocalDate.now(),
): String? {
    if (sport.isBlank()) return "Escribe el deporte."
    if (date.isAfter(today)) return "La fecha del control no puede ser futura."
    val rules =
        mapOf(
            "hours" to 0.0..168.0,
            "hr" to 1.0..300.0,
            "weight" to 0.1..500.0,
            "fat" to 0.1..100.0,
            "muscle" to 0.1..500.0,
        )
    val label =
        mapOf(
            "hours" to "Horas por semana",
            "hr" to "Frecuencia cardiaca",
            "weight" to "Peso",
            "fat" to "Grasa corporal",
            "muscle" to "Masa muscular",
        )
    // Only keys present in rules are range-checked, and a blank value is skipped, so each field is
    // optional. Example: "72,5" for weight parses to 72.5, inside 0.1..500.0.
    for ((key, range) in rules) {
        val raw = values[key].orEmpty()
        if (raw.isBlank()) continue
        val number = sportsNumber(raw)
        if (number == null || number !in range) return "${label[key]}: ingresa un número entre ${range.start} y ${range.endInclusive}."
        // Runs after the range check, so "70.5" passes the range and is then rejected as not
        // whole.
        if (key == "hr" && number % 1.0 != 0.0) return "Frecuencia cardiaca: ingresa un número entero de lpm."
    }
    // Covers every entry in values, including keys that have no rule.
    if (values.values.all { it.isBlank() }) return "Registra al menos una medida o las horas de entrenamiento."
    val weight = sportsNumber(values["weight"].orEmpty())
    val muscle = sportsNumber(values["muscle"].orEmpty())
    // Compared only when both parse, so a blank weight or muscle skips this check.
    return if (weight != null && muscle != null && muscle > weight) {
        "La masa muscular no puede superar el peso corporal."
    } else {
        null
    }
}
