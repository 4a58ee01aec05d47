/*
 * Calls the record's rule functions directly, without the UI, to pin their numbers: ISAK input
 * validation and field counts, Heath-Carter somatotype from ten measures, WHO LMS z-scores and
 * percentiles from the growth table in the assets, sports-control validation, and the daily
 * averaging of the weight chart. The somatotype map is the shared fixture. The same ten values
 * produce the on-screen ISAK results asserted in RecordTest and RecordPanelsTest.
 */
package com.fenvidor.solucionesmedicas

import java.io.File
import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the record's panels rest on: ISAK, somatotype, WHO growth, sports and weight. */
@RunWith(RobolectricTestRunner::class)
class RecordRulesTest {
    /**
     * Skinfolds are 10 mm each and the weight is 64 kg. Its cube root is 4, so the height-weight
     * ratio is exactly 170.18 / 4.
     */
    private val somatotype = mapOf("heightCm" to 170.18, "weightKg" to 64.0, "tricepsMm" to 10.0, "subscapularMm" to 10.0,
        "supraspinaleMm" to 10.0, "calfSkinfoldMm" to 10.0, "armFlexedCm" to 32.0, "calfGirthCm" to 36.0,
        "humerusBreadthCm" to 7.0, "femurBreadthCm" to 9.5)

    @Test
    fun isakValuesAreCheckedInRangeThenCorrectedGirthsThenAtLeastOne() {
        // Keys are field ids and values are raw text, as the form would pass them.
        fun check(vararg values: Pair<String, String>) = validateIsakValues(values.toMap())
        assertEquals("Registra al menos una medida.", check())
        assertEquals("Registra al menos una medida.", check("heightCm" to "  "))
        // 350 cm falls outside the accepted height range; text that is not a number, or zero, is
        // refused with the same message.
        assertEquals("Revisa Estatura (cm): usa un valor positivo y la unidad indicada.", check("heightCm" to "350"))
        assertEquals("Revisa Peso (kg): usa un valor positivo y la unidad indicada.", check("weightKg" to "abc"))
        assertEquals("Revisa Pliegue tríceps (mm): usa un valor positivo y la unidad indicada.", check("tricepsMm" to "0"))
        assertEquals("Revisa Diámetro bimaleolar (cm): usa un valor positivo y la unidad indicada.", check("bimalleolarCm" to "31"))
        val corrected = "Los perímetros corregidos de brazo y pantorrilla deben ser positivos."
        // 1 cm of arm girth less a 10 mm triceps skinfold goes below zero, and so does 3,5 cm of
        // calf with a 40 mm skinfold.
        assertEquals(corrected, check("armFlexedCm" to "1", "tricepsMm" to "10"))
        assertEquals(corrected, check("calfGirthCm" to "3,5", "calfSkinfoldMm" to "40"))
        // A blank field counts as not entered, so a single valid height with a comma decimal
        // passes.
        assertNull(check("heightCm" to "170,5", "waistCm" to ""))
        assertNull(check(*somatotype.mapValues { it.value.toString() }.toList().toTypedArray()))
        // The three profiles hold 10, 21 and 43 fields, the totals the ISAK cards show as n/10,
        // n/21 and n/43.
        assertEquals(listOf(10, 21, 43), listOf("somatotype", "restricted", "full").map { isakFields(it).size })
    }

    @Test
    fun somatotypeFollowsHeathCarterAndItsChartCoordinates() {
        val row = JSONObject(somatotype as Map<*, *>).put("date", "2024-03-05")
        // X is ectomorphy minus endomorphy (2.563 − 3.061 ≈ −0.498). Y is twice mesomorphy less
        // the other two (10.770 − 5.624 ≈ 5.146).
        val a = decodeSomatotype(row)!!
        // By hand: skinfolds 30 mm at 170.18 cm; HWR 170.18 / 4 = 42.545.
        assertEquals(3.0606, a.endomorphy, 1e-4)
        assertEquals(5.38492, a.mesomorphy, 1e-4)
        assertEquals(2.56294, a.ectomorphy, 1e-4)
        assertEquals(-0.49766, a.somatoX, 1e-4)
        assertEquals(5.1463, a.somatoY, 1e-4)
        // HWR 200 / 5 = 40 uses the middle branch; 190 / 5 = 38 the floor.
        assertEquals(0.89, a.copy(heightCm = 200.0, weightKg = 125.0).ectomorphy, 1e-9)
        assertEquals(0.1, a.copy(heightCm = 190.0, weightKg = 125.0).ectomorphy, 1e-9)
        // Decoding gives null instead of partial values when a corrected girth fails, a measure is
        // missing, or the date is not ISO yyyy-MM-dd.
        assertNull(decodeSomatotype(JSONObject(row.toString()).put("armFlexedCm", 0.9)))
        assertNull(decodeSomatotype(JSONObject(row.toString()).apply { remove("femurBreadthCm") }))
        assertNull(decodeSomatotype(JSONObject(row.toString()).put("date", "05/03/2024")))
    }

    @Test
    fun whoLmsZScoresAndPercentilesFromTheShippedTable() {
        // The asset is read by a relative path from the module directory. Each row is month, L, M,
        // S.
        val root = JSONObject(File("src/main/assets/who_monthly_lms.json").readText())
        fun table(key: String) = root.getJSONArray(key).let { a -> (0 until a.length()).map { a.getJSONArray(it) }
            .map { GrowthLms(it.getDouble(0), it.getDouble(1), it.getDouble(2), it.getDouble(3)) } }
        val wfa = table("wfa_boys")
        // Month 12 is an exact row, so its L, M and S come back unchanged.
        val month12 = growthLms(wfa, 12.0)!!
        assertEquals(GrowthLms(12.0, 0.0645, 9.646, 0.10925), month12)
        // At the median the z is zero. 12 kg lies about two SD above it at this age, near the
        // 97.8th percentile.
        assertEquals(0.0, growthZ(month12, 9.646), 1e-9)
        assertEquals(2.0129, growthZ(month12, 12.0), 1e-4)
        assertEquals(97.7937, growthPercentile(growthZ(month12, 12.0))!!, 1e-3)
        // Beyond ±3 the distance between the 2 and 3 SD values is one unit.
        val sd3 = growthValue(month12, 3.0); val sd2 = growthValue(month12, 2.0)
        assertEquals(4.0, growthZ(month12, sd3 + (sd3 - sd2)), 1e-9)
        // Below −3 the same rule uses the distance between the −2 and −3 values: half of it under
        // the −3 value gives −3.5.
        assertEquals(-3.5, growthZ(month12, growthValue(month12, -3.0) - (growthValue(month12, -2.0) - growthValue(month12, -3.0)) / 2), 1e-9)
        // A z of 3.2 gets no percentile. Moderate values follow the normal distribution, as the 0,
        // 1 and −1.96 cases show.
        assertNull(growthPercentile(3.2))
        assertEquals(50.0, growthPercentile(0.0)!!, 0.0)
        assertEquals(84.1345, growthPercentile(1.0)!!, 1e-3)
        assertEquals(2.4998, growthPercentile(-1.96)!!, 1e-3)
        // Between months the L, M and S are interpolated; outside the table there is none.
        assertEquals(9.7616, growthLms(wfa, 12.5)!!.m, 1e-9)
        // Weight-for-age has nothing at month 121, and girls' BMI-for-age has no row at 60 months,
        // in line with the panel's 61-month start.
        assertNull(growthLms(wfa, 121.0)); assertNull(growthLms(table("bfa_girls"), 60.0))
        // This is the −1.01 the pediatric panel shows for 77.6 cm at 16 months.
        assertEquals(-1.0104, growthZ(growthLms(table("lfa_boys"), 16.0)!!, 77.6), 1e-4)
        // 487 days / 30.4375 = 16.0 months.
        assertEquals(16.0, growthAge(LocalDate.of(2020, 1, 1), LocalDate.of(2020, 1, 1).plusDays(487)), 1e-9)
        // At 20 months a standing height gains 0.7 cm to become a length. At 30 months a lying
        // measure loses 0.7 cm and a standing one is kept.
        assertEquals(80.7, growthHeight(80.0, 20.0, false), 1e-9)
        assertEquals(99.3, growthHeight(100.0, 30.0, true), 1e-9)
        assertEquals(100.0, growthHeight(100.0, 30.0, false), 1e-9)
    }

    @Test
    fun sportsValidationGivesTheFirstWrongField() {
        // A fixed today keeps the future-date case independent of the real clock.
        val today = LocalDate.of(2024, 6, 1)
        fun check(vararg values: Pair<String, String>, sport: String = "Natación", date: LocalDate = today) =
            sportsValidation(sport, date, values.toMap(), today)
        assertEquals("Escribe el deporte.", check("hr" to "60", sport = " "))
        assertEquals("La fecha del control no puede ser futura.", check("hr" to "60", date = today.plusDays(1)))
        // Each call has one faulty field, and the message names its range or rule; text such as
        // abc gets the range message.
        assertEquals("Horas por semana: ingresa un número entre 0.0 y 168.0.", check("hours" to "169"))
        assertEquals("Frecuencia cardiaca: ingresa un número entre 1.0 y 300.0.", check("hr" to "0"))
        assertEquals("Frecuencia cardiaca: ingresa un número entero de lpm.", check("hr" to "60.5"))
        assertEquals("Grasa corporal: ingresa un número entre 0.1 y 100.0.", check("fat" to "abc"))
        // Blank text counts as absent, so a control with no measure and no hours is empty.
        assertEquals("Registra al menos una medida o las horas de entrenamiento.", check("weight" to " "))
        assertEquals("La masa muscular no puede superar el peso corporal.", check("weight" to "70", "muscle" to "70,5"))
        // Zero hours is a valid entry, and 33 kg of muscle under a 70,5 kg weight passes.
        assertNull(check("hours" to "0", "weight" to "70,5", "muscle" to "33"))
    }

    @Test
    fun weightChartAveragesEachDayAndDropsInvalidWeights() {
        val day = LocalDate.of(2024, 3, 5)
        // The NaN and the zero on day+1 are dropped, and the two readings on day average to 72.5.
        // The result is sorted by date even though the input is out of order.
        val points = weightMeasurements(listOf(day.plusDays(7) to 71.0, day to 72.0, day to 73.0, day to Double.NaN, day.plusDays(1) to 0.0))
        assertEquals(listOf(day to 72.5, day.plusDays(7) to 71.0), points)
    }
}
