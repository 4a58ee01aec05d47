/*
 * Defines three nested measurement lists for assessment profiles, where each list extends the one
 * before it, and validates raw text input against them. isakFields picks a list from a profile
 * string and isakProfileLabel gives that list's display label. validateIsakValues checks a map of
 * entered text, keyed by field key, against the largest list whatever the profile, and returns the
 * first error message, or null when the input is acceptable.
 */
package com.fenvidor.solucionesmedicas

/**
 * These ten keys match the measurements IsakAssessment needs for its somatotype; the third
 * argument is the largest value the validator accepts for that field.
 */
val somatoFields = listOf(
    MeasureField("heightCm", "Estatura (cm)", 300.0),
    MeasureField("weightKg", "Peso (kg)", 500.0),
    MeasureField("tricepsMm", "Pliegue tríceps (mm)", 100.0),
    MeasureField("subscapularMm", "Pliegue subescapular (mm)", 100.0),
    MeasureField("supraspinaleMm", "Pliegue supraespinal (mm)", 100.0),
    MeasureField("calfSkinfoldMm", "Pliegue pantorrilla medial (mm)", 100.0),
    MeasureField("armFlexedCm", "Perímetro brazo flexionado y contraído (cm)", 150.0),
    MeasureField("calfGirthCm", "Perímetro máximo pantorrilla (cm)", 150.0),
    MeasureField("humerusBreadthCm", "Diámetro biepicondilar húmero (cm)", 30.0),
    MeasureField("femurBreadthCm", "Diámetro biepicondilar fémur (cm)", 30.0),
)
/**
 * The + operator appends, so the 21 restricted fields keep the somatotype ones first and in the
 * same order.
 */
val restrictedFields = somatoFields + listOf(
    MeasureField("sittingHeightCm", "Talla sentado (cm)", 200.0),
    MeasureField("armSpanCm", "Envergadura (cm)", 350.0),
    MeasureField("bicepsMm", "Pliegue bíceps (mm)", 100.0),
    MeasureField("iliacCrestMm", "Pliegue cresta ilíaca (mm)", 100.0),
    MeasureField("abdominalMm", "Pliegue abdominal (mm)", 150.0),
    MeasureField("frontThighMm", "Pliegue muslo anterior (mm)", 150.0),
    MeasureField("armRelaxedCm", "Perímetro brazo relajado (cm)", 150.0),
    MeasureField("waistCm", "Perímetro cintura (cm)", 300.0),
    MeasureField("hipCm", "Perímetro caderas (cm)", 300.0),
    MeasureField("midThighCm", "Perímetro muslo medio (cm)", 200.0),
    MeasureField("bistyloidCm", "Diámetro biestiloideo (cm)", 30.0),
)
/**
 * 21 restricted fields plus these 22 give the 43 of the full profile.
 */
val fullFields = restrictedFields + listOf(
    MeasureField("headGirthCm", "Perímetro cabeza (cm)", 100.0),
    MeasureField("neckGirthCm", "Perímetro cuello (cm)", 100.0),
    MeasureField("forearmGirthCm", "Perímetro antebrazo (cm)", 100.0),
    MeasureField("wristGirthCm", "Perímetro muñeca (cm)", 60.0),
    MeasureField("chestGirthCm", "Perímetro tórax (cm)", 300.0),
    MeasureField("thighGirthCm", "Perímetro muslo (1 cm bajo pliegue glúteo) (cm)", 200.0),
    MeasureField("ankleGirthCm", "Perímetro tobillo (cm)", 100.0),
    MeasureField("acromialeRadialeCm", "Longitud acromiale\u2013radiale (cm)", 100.0),
    MeasureField("radialeStylionCm", "Longitud radiale\u2013stylion (cm)", 100.0),
    MeasureField("midstylionDactylionCm", "Longitud midstylion\u2013dactylion (cm)", 60.0),
    MeasureField("iliospinaleHeightCm", "Altura iliospinale (cm)", 250.0),
    MeasureField("trochanterionHeightCm", "Altura trochanterion (cm)", 250.0),
    MeasureField("trochanterionTibialeCm", "Longitud trochanterion\u2013tibiale laterale (cm)", 150.0),
    MeasureField("tibialeLateraleHeightCm", "Altura tibiale laterale (cm)", 150.0),
    MeasureField("footLengthCm", "Longitud pie (cm)", 60.0),
    MeasureField("tibialeSphyrionCm", "Longitud tibiale mediale\u2013sphyrion tibiale (cm)", 150.0),
    MeasureField("biacromialCm", "Diámetro biacromial (cm)", 100.0),
    MeasureField("biiliocristalCm", "Diámetro biiliocrestal (cm)", 100.0),
    MeasureField("transverseChestCm", "Diámetro transverso tórax (cm)", 100.0),
    MeasureField("apChestCm", "Profundidad anteroposterior tórax (cm)", 100.0),
    MeasureField("apAbdominalCm", "Profundidad anteroposterior abdomen (cm)", 150.0),
    MeasureField("bimalleolarCm", "Diámetro bimaleolar (cm)", 30.0),
)
/**
 * Any string other than "restricted" or "full" falls back to the ten somatotype fields.
 */
fun isakFields(profile: String) = when (profile) {
    "restricted" -> restrictedFields; "full" -> fullFields; else -> somatoFields
}
/**
 * The counts in these labels match the list sizes: 10, 21 and 43.
 */
fun isakProfileLabel(profile: String) = when (profile) {
    "restricted" -> "Restringido · 21 medidas"; "full" -> "Completo · 43 medidas"
    else -> "Somatotipo · 10 medidas"
}
fun validateIsakValues(values: Map<String, String>): String? {
    // Every field of the full list is checked, so any key the map lacks is simply treated as not
    // entered.
    fullFields.forEach { field ->
        val raw = values[field.key]?.trim().orEmpty()
        if (raw.isNotEmpty()) {
            // A decimal comma is accepted, so "72,5" parses as 72.5.
            val value = raw.replace(',', '.').toDoubleOrNull()
            // A value of zero, "NaN", infinity, or anything above the field's max is rejected; for
            // example, a tricepsMm of 120 fails because the limit is 100.
            if (value == null || !value.isFinite() || value <= 0.0 || value > field.max)
                return "Revisa ${field.label}: usa un valor positivo y la unidad indicada."
        }
    }
    // These are parsed again without the range loop's trim, and a null value skips the paired
    // check below.
    val armFlexed = values["armFlexedCm"]?.replace(',', '.')?.toDoubleOrNull()
    val triceps = values["tricepsMm"]?.replace(',', '.')?.toDoubleOrNull()
    val calfGirth = values["calfGirthCm"]?.replace(',', '.')?.toDoubleOrNull()
    val calfSkin = values["calfSkinfoldMm"]?.replace(',', '.')?.toDoubleOrNull()
    // Girths corrected by their skinfold (mm -> cm) must stay positive
    if ((armFlexed != null && triceps != null && armFlexed <= triceps / 10.0) ||
        (calfGirth != null && calfSkin != null && calfGirth <= calfSkin / 10.0))
        // The rule mirrors the corrections in mesomorphy; for example, an armFlexedCm of 3 with a
        // tricepsMm of 30 gives 3 <= 3.0, so the input fails.
        return "Los perímetros corregidos de brazo y pantorrilla deben ser positivos."
    // This runs only after every other check has passed, so an empty map or all-blank input
    // reaches this line and gets this message.
    return if (fullFields.all { values[it.key].isNullOrBlank() }) "Registra al menos una medida." else null
}
