package com.fenvidor.solucionesmedicas

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sqrt

/** Edad del paciente en meses decimales (días / 30,4375). */
fun growthAge(birth: LocalDate, date: LocalDate): Double =
    ChronoUnit.DAYS.between(birth, date) / 30.4375

/**
 * Interpola los parámetros LMS en la edad exacta. La tabla es discreta por
 * mes mientras la edad tiene decimales; entre filas se interpola linealmente.
 * Null fuera del rango de la tabla.
 */
fun growthLms(rows: List<GrowthLms>, age: Double): GrowthLms? {
    // Rows must be sorted by ascending month, because the first and last rows are taken as the
    // table bounds.
    if (age.isNaN() || age.isInfinite() || rows.isEmpty() || age < rows.first().month || age > rows.last().month) return null
    val upper = rows.firstOrNull { it.month >= age } ?: return null
    val lower = rows.lastOrNull { it.month <= age } ?: return null
    // Age falls exactly on a row, and interpolating would divide by zero.
    if (upper.month == lower.month) return lower
    // Between months 6 and 7, age 6.25 gives t = 0.25.
    val t = (age - lower.month) / (upper.month - lower.month)
    return GrowthLms(
        age,
        lower.l + (upper.l - lower.l) * t,
        lower.m + (upper.m - lower.m) * t,
        lower.s + (upper.s - lower.s) * t
    )
}

/** Medida que corresponde al z-score `z`: M·(1 + L·S·z)^(1/L), o M·exp(S·z) si L ≈ 0. */
fun growthValue(p: GrowthLms, z: Double): Double =
    if (abs(p.l) < 1e-8) p.m * exp(p.s * z) else p.m * (1 + p.l * p.s * z).pow(1 / p.l)

/**
 * Valor → z-score LMS. Con |z| > 3 se extrapola linealmente usando la
 * distancia entre ±2 y ±3 DE. Requiere v > 0, M > 0, S > 0.
 */
fun growthZ(p: GrowthLms, value: Double): Double {
    // Throws IllegalArgumentException otherwise, because value/M must be positive for ln and pow.
    require(value.isFinite() && value > 0 && p.m > 0 && p.s > 0)
    val z = if (abs(p.l) < 1e-8) ln(value / p.m) / p.s
            else ((value / p.m).pow(p.l) - 1) / (p.l * p.s)
    return when {
        // Beyond ±3, each extra unit is the gap between the 2 and 3 SD values.
        z > 3 -> 3 + (value - growthValue(p, 3.0)) / (growthValue(p, 3.0) - growthValue(p, 2.0))
        z < -3 -> -3 + (value - growthValue(p, -3.0)) / (growthValue(p, -2.0) - growthValue(p, -3.0))
        else -> z
    }
}

/** z-score → percentil (CDF normal, aproximación de Abramowitz-Stegun). */
fun growthPercentile(z: Double): Double? {
    // There is no percentile beyond ±3, so callers get null.
    if (z.isNaN() || z.isInfinite() || abs(z) > 3.0) return null
    if (z == 0.0) return 50.0
    val x = abs(z)
    val t = 1.0 / (1.0 + 0.2316419 * x)
    val density = exp(-x * x / 2) / sqrt(2 * Math.PI)
    val tail = density * (0.319381530 * t - 0.356563782 * t * t + 1.781477937 * t.pow(3)
            - 1.821255978 * t.pow(4) + 1.330274429 * t.pow(5))
    // tail es P(Z > |z|)
    return (if (z >= 0) 1 - tail else tail) * 100
}

/**
 * Corrección de talla por posición: a los < 24 meses se mide acostado y a los
 * ≥ 24 de pie. Las medidas tomadas en la otra posición se llevan 0,7 cm a la
 * posición de referencia.
 */
fun growthHeight(measured: Double, age: Double, lying: Boolean): Double = when {
    // A standing 80 cm at 20 months becomes 80.7 cm lying.
    age < 24 && !lying -> measured + 0.7
    age >= 24 && lying -> measured - 0.7
    else -> measured
}
