/*
 * Holds one dated set of anthropometric measurements and derives the three somatotype components
 * from them, plus the two somatochart coordinates built from those components. Nothing is cached,
 * so every getter recomputes from the constructor values.
 */
package com.fenvidor.solucionesmedicas

import kotlin.math.pow

data class IsakAssessment(
    val date: String, val heightCm: Double, val weightKg: Double, val tricepsMm: Double,
    val subscapularMm: Double, val supraspinaleMm: Double, val calfSkinfoldMm: Double,
    val armFlexedCm: Double, val calfGirthCm: Double, val humerusBreadthCm: Double,
    val femurBreadthCm: Double
) {
    // Heath-Carter somatotype components, each floored at 0.1
    val endomorphy: Double
        get(): Double {
            // The skinfold sum is scaled to a reference height of 170.18 cm before it enters the
            // cubic.
            val x = (tricepsMm + subscapularMm + supraspinaleMm) * (170.18 / heightCm)
            return (-0.7182 + 0.1451 * x - 0.00068 * x * x + 0.0000014 * x * x * x).coerceAtLeast(0.1)
        }
    val mesomorphy: Double
        get(): Double {
            // Skinfolds are in mm, so dividing by 10 puts them in cm before they are subtracted
            // from the girths.
            val correctedArm = armFlexedCm - tricepsMm / 10.0
            val correctedCalf = calfGirthCm - calfSkinfoldMm / 10.0
            return (0.858 * humerusBreadthCm + 0.601 * femurBreadthCm + 0.188 * correctedArm + 0.161 * correctedCalf - 0.131 * heightCm + 4.5).coerceAtLeast(0.1)
        }
    val ectomorphy: Double
        get(): Double {
            // Height-weight ratio
            val hwr = heightCm / weightKg.pow(1.0 / 3.0)
            // A hwr of 42 gives 0.732*42-28.58 = 2.16, and 39 gives 0.463*39-17.63 = 0.43.
            return when { hwr >= 40.75 -> 0.732 * hwr - 28.58
                hwr > 38.25 -> 0.463 * hwr - 17.63
                else -> 0.1 }.coerceAtLeast(0.1)
        }
    /**
     * X rises with ectomorphy and falls with endomorphy.
     */
    val somatoX: Double get() = ectomorphy - endomorphy
    val somatoY: Double get() = 2 * mesomorphy - (endomorphy + ectomorphy)
}
