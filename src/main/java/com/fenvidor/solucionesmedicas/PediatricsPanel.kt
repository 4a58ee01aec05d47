/*
 * Shows and edits a patient's pediatric growth controls, kept as a JSON array in SharedPreferences
 * under "<patient>:pediatrics". PediatricsPanel parses WHO LMS tables from an asset and reads the
 * stored rows, re-reading them whenever CloudSession.revision changes. It lists the rows newest
 * first and opens a dialog whose validated input goes through saveRow, which rebuilds and persists
 * the whole array. GrowthChart plots stored controls against z-score curves built from those
 * tables. pickDate and dateLabel are shared date helpers.
 */
package com.fenvidor.solucionesmedicas

import android.app.DatePickerDialog
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlin.math.abs
import kotlin.math.pow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Panel for one patient: the list, charts and the add/edit and delete dialogs all share the state
 * declared below, keyed on the patient so switching patient resets it.
 */
@Composable
fun PediatricsPanel(patient: String) {
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences(CLOUD_PREFS, Context.MODE_PRIVATE) }
    val key = "$patient:pediatrics"
    val tables = remember {
        // Parsed once per composition: each top-level key of the asset becomes a list of
        // four-number entries, looked up later by names such as "wfa_boys" or "lfa_girls" built in
        // GrowthChart.
        val root = JSONObject(context.assets.open("who_monthly_lms.json").bufferedReader().use { it.readText() })
        root.keys().asSequence().associateWith { key ->
            val array = root.getJSONArray(key)
            (0 until array.length()).map { index ->
                val item = array.getJSONArray(index)
                GrowthLms(item.getDouble(0), item.getDouble(1), item.getDouble(2), item.getDouble(3))
            }
        }
    }
    val revision = CloudSession.revision
    // Keyed on revision so a cloud sync that bumps it reloads the stored array; malformed stored
    // JSON falls back to an empty list instead of throwing.
    val rows = remember(key, revision) { mutableStateOf(runCatching { JSONArray(prefs.getString(key, "[]")) }.getOrDefault(JSONArray())) }
    // Dates are stored with LocalDate.toString (yyyy-MM-dd), so descending string order is also
    // newest-first chronological order; entries that are not objects are skipped.
    val latest = (0 until rows.value.length()).mapNotNull { rows.value.optJSONObject(it) }.sortedByDescending { it.optString("date") }
    // Sex and birth are seeded once per patient from the newest control, so a new control inherits
    // them; a later revision does not reset them.
    val sex = remember(key) { mutableStateOf(latest.firstOrNull()?.optString("sex").orEmpty()) }
    val birth = remember(key) { mutableStateOf(latest.firstOrNull()?.optString("birth").orEmpty()) }
    val date = remember(key) { mutableStateOf(LocalDate.now()) }
    val weight = remember(key) { mutableStateOf("") }
    val height = remember(key) { mutableStateOf("") }
    val lying = remember(key) { mutableStateOf(true) }
    val note = remember(key) { mutableStateOf("") }
    val dialog = remember(key) { mutableStateOf(false) }
    val editId = remember(key) { mutableStateOf<String?>(null) }
    val deleteId = remember(key) { mutableStateOf<String?>(null) }
    val error = remember(key) { mutableStateOf("") }
    val result = remember(key) { mutableStateOf("") }
    val canEdit = CloudSession.isDoctor()
    val dateFormat = DateTimeFormatter.ofPattern("dd/MM/yyyy")
    // Charts follow the newest saved row, not the dialog's sex state, so picking a sex only
    // changes the curves after a save.
    val chartSex = latest.firstOrNull()?.optString("sex").orEmpty()
    LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Title, "Nuevo control" (sex and birth carried over from the newest control), status and
        // the WHO charts of the newest control's sex.
        item { PediatricsPanelHeader(canEdit, editId, weight, height, note, date, error, latest, sex, birth, lying, dialog, chartSex, tables, result) }
        // Falls back to the object's text when a row has no id; keys must still be distinct, as
        // LazyColumn requires.
        items(latest, key = { it.optString("id", it.toString()) }) { item ->
            val canDeleteEntry = canEdit && (!CloudSession.roleState.value.optBoolean("active", true) || item.optString("registeredByUid").ifBlank { item.optString("doctorUid") } == CloudSession.doctorUid)
            Column(Modifier.fillMaxWidth().background(Color(0xFFF8FAFC))) {
                // Age, BMI, WHO z-scores and percentiles; edit and delete only for the doctor who saved it.
                PediatricsRowContent(item, canDeleteEntry, editId, sex, birth, date, weight, height, lying, note, error, dialog, deleteId, dateFormat, tables)
                if (canEdit) Text(if (canDeleteEntry) "Propio: editar o borrar" else "Corrección directa como colaborador", Modifier.padding(horizontal = 16.dp), style = MaterialTheme.typography.bodySmall, color = Color.Gray)
            }
        }
    }
    // Validation runs in order and stops at the first failure, leaving the dialog open with the
    // message; only a doctor's valid input is saved.
    if (dialog.value && canEdit) AlertDialog({ dialog.value = false }, { TextButton({
            val parsedBirth = runCatching { LocalDate.parse(birth.value) }.getOrNull()
            // A comma is accepted as decimal separator, so "12,5" parses as 12.5.
            val w = weight.value.replace(',', '.').toDoubleOrNull(); val h = height.value.replace(',', '.').toDoubleOrNull()
            val age = parsedBirth?.let { growthAge(it, date.value) }
            // Age is in months (180 = 15 years); e.g. birth 2015-03-10 with control 2030-03-10
            // fails because the control is not before the 15th birthday. Future control dates are
            // also rejected.
            if (sex.value !in listOf("boys", "girls") || parsedBirth == null || age == null || age !in 0.0..<180.0 || !date.value.isBefore(parsedBirth.plusYears(15)) || date.value.isAfter(LocalDate.now())) error.value = "Selecciona sexo, nacimiento y control válidos. Se admiten pacientes desde el nacimiento hasta los 14 años (antes de cumplir 15)."
            else if (age > 60 && lying.value) error.value = "Para mayores de 5 años registra la talla de pie."
            else if (w == null || !w.isFinite() || w <= 0.0 || w > 300.0 || h == null || !h.isFinite() || h !in 30.0..230.0) error.value = "Revisa peso en kg y longitud/talla en cm."
            else if (CloudSession.isDoctor()) {
                // Editing reuses the row's id so saveRow replaces it; a new control gets a random
                // UUID.
                val id = editId.value ?: UUID.randomUUID().toString()
                // The new object is appended after the old one is dropped, so an edited row moves
                // to the end of the array; display order is unaffected because the list is sorted
                // by date.
                saveRow(prefs, key, rows, editId.value, JSONObject().put("id", id).put("sex", sex.value).put("birth", birth.value)
                    .put("date", date.value.toString()).put("weight", w).put("height", h).put("lying", lying.value).put("note", note.value.trim()).put("registeredByUid", CloudSession.doctorUid))
                // The dialog only closes here, after a successful save.
                dialog.value = false; result.value = "Control guardado. Revisa el estado de sincronización."
            }
        }) { Text("Guardar") } }, dismissButton = { TextButton({ dialog.value = false }) { Text("Cancelar") } }, title = { Text(if (editId.value == null) "Nuevo control" else "Editar control") }, text = {
        Column(Modifier.fillMaxWidth().heightIn(max = 440.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Sexo para las tablas OMS"); Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(sex.value == "boys", { sex.value = "boys" }, { Text("Niño") }); FilterChip(sex.value == "girls", { sex.value = "girls" }, { Text("Niña") })
            }
            // Defaults the picker to one year ago when no valid birth date is stored yet.
            OutlinedButton({ pickDate(context, runCatching { LocalDate.parse(birth.value) }.getOrDefault(LocalDate.now().minusYears(1))) { birth.value = it.toString() } }) { Text("Nacimiento: ${birth.value.takeIf { it.isNotBlank() }?.let { LocalDate.parse(it).format(dateFormat) } ?: "seleccionar"}") }
            OutlinedButton({ pickDate(context, date.value) { date.value = it } }) { Text("Control: ${date.value.format(dateFormat)}") }
            // Weight and height text are capped at 20 characters; the note below is capped at 2000
            // and trimmed on save.
            OutlinedTextField(weight.value, { weight.value = it.take(20) }, label = { Text("Peso (kg)") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true)
            OutlinedTextField(height.value, { height.value = it.take(20) }, label = { Text("Longitud o talla (cm)") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true)
            Text("Posición de medición"); FilterChip(lying.value, { lying.value = true }, { Text("Acostado en infantómetro") })
            FilterChip(!lying.value, { lying.value = false }, { Text("De pie o estimada") })
            Text("La curva usa longitud antes de 24 meses y talla desde 24 meses. Si la posición difiere, aplica el ajuste de 0,7 cm.", style = MaterialTheme.typography.bodySmall)
            OutlinedTextField(note.value, { note.value = it.take(2000) }, label = { Text("Nota") }, minLines = 2)
            if (error.value.isNotBlank()) Text(error.value, color = Color(0xFFB3261E))
        }
    })
    // Deleting passes a null replacement, so saveRow only removes the row with this id.
    deleteId.value?.let { id -> AlertDialog({ deleteId.value = null }, { TextButton({ saveRow(prefs, key, rows, id, null); deleteId.value = null }) { Text("Borrar") } }, dismissButton = { TextButton({ deleteId.value = null }) { Text("Cancelar") } }, title = { Text("Borrar este control") }, text = { Text("Se eliminará sin cargar datos calculados por ninguna fórmula desde entonces hasta hoy.") }) }
}

/**
 * metric selects the chart: "wfa" weight, "hfa" length/height, "bfa" BMI; any other value falls
 * into the weight branch but looks up its own table name.
 */
@Composable
fun GrowthChart(tables: Map<String, List<GrowthLms>>, sex: String, records: List<JSONObject>, metric: String) {
    val measurement = metric == "hfa"
    val combined = metric == "hfa"; val bmi = metric == "bfa"
    // Weight-for-age stops at 120 months; the other charts run to 180.
    val maxAge = when { metric == "wfa" -> 120.0; else -> 180.0 }
    // Length-for-age and height-for-age tables are drawn together on the height chart
    val tableKeys = if (combined) listOf("lfa_$sex", "hfa_$sex") else listOf("${metric}_$sex")
    // Missing tables are silently skipped, so the chart still draws points without curves.
    val series = tableKeys.mapNotNull { tables[it] }
    // Each record becomes an (age in months, value) pair; a row with a missing or unparseable
    // field is dropped by runCatching.
    val child = records.mapNotNull { item -> runCatching {
        val birth = LocalDate.parse(item.getString("birth")); val date = LocalDate.parse(item.getString("date"))
        val age = growthAge(birth, date); val h = growthHeight(item.getDouble("height"), age, item.optBoolean("lying"))
        val value = when {
            // BMI uses the adjusted height in metres, e.g. 20 kg and 110 cm give 20 / 1.1² ≈ 16.5.
            bmi -> item.getDouble("weight") / (h / 100).pow(2)
            measurement -> h
            else -> item.getDouble("weight")
        }
        // Points outside 0..maxAge, BMI points before 61 months and non-finite values (e.g. from
        // zero height) are left out.
        if (age in 0.0..maxAge && (!bmi || age >= 61.0) && value.isFinite()) age to value else null
    }.getOrNull() }.sortedBy { it.first }
    val min = if (measurement) 30.0 else if (bmi) 8.0 else 0.0
    // The top of the scale grows past the default when a point exceeds it, e.g. a height of 215 cm
    // lifts max from 210 to 220.
    val max = maxOf(if (measurement) 210.0 else if (bmi) 45.0 else 75.0, (child.maxOfOrNull { it.second } ?: 0.0) + if (measurement) 5.0 else 2.0)
    val label = when { measurement -> "Longitud/talla para la edad (cm)"; bmi -> "IMC para la edad (kg/m²) · desde 61 meses"; else -> "Peso para la edad (kg) · hasta 10 años" }
    Text(label, style = MaterialTheme.typography.titleMedium)
    Box(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), contentAlignment = Alignment.TopStart) {
        val horizontalPadding = 48.dp; val rightPadding = 24.dp
        // The canvas is fixed at 900 dp and scrolls horizontally inside the Box.
        Canvas(Modifier.width(900.dp).height(280.dp).semantics { contentDescription = "Curva OMS ${if (measurement) "talla" else "peso"}; ${child.size} controles" }) {
        val paddingLeft = horizontalPadding.toPx(); val paddingRight = size.width - rightPadding.toPx(); val paddingTop = 20.dp.toPx(); val paddingBottom = size.height - 40.dp.toPx()
        // Linear age mapping, e.g. 60 months on the weight chart (maxAge 120) lands halfway
        // between the paddings.
        fun x(age: Double) = paddingLeft + (paddingRight - paddingLeft) * (age / maxAge).toFloat()
        // Values map upward from paddingBottom, so min sits at the bottom edge and max at
        // paddingTop.
        fun y(value: Double) = paddingBottom - (paddingBottom - paddingTop) * ((value - min) / (max - min)).toFloat()
        val labels = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 11.sp.toPx(); color = android.graphics.Color.DKGRAY; textAlign = Paint.Align.CENTER }
        (0..5).forEach { index -> val value = min + (max - min) * index / 5; drawLine(Color(0xFFE2E8F0), Offset(paddingLeft, y(value)), Offset(paddingRight, y(value)), strokeWidth = 1.dp.toPx()); drawContext.canvas.nativeCanvas.drawText("%.0f".format(value), paddingLeft - 22.dp.toPx(), y(value), labels) }
        (0..maxAge.toInt() step 12).forEach { month -> drawLine(Color(0xFFE2E8F0), Offset(x(month.toDouble()), paddingTop), Offset(x(month.toDouble()), paddingBottom), strokeWidth = 1.dp.toPx()); drawContext.canvas.nativeCanvas.drawText((month / 12).toString(), x(month.toDouble()), paddingBottom + 22.dp.toPx(), labels) }
        // Median in green, ±2 z in amber, ±3 z in red; each table's points are joined month to
        // month up to maxAge.
        listOf(-3.0, -2.0, 0.0, 2.0, 3.0).forEach { z -> val color = if (z == 0.0) Color(0xFF16836B) else if (abs(z) == 2.0) Color(0xFFC28015) else Color(0xFFB3261E)
            series.forEach { table -> table.filter { it.month <= maxAge }.zipWithNext().forEach { (left, right) -> drawLine(color, Offset(x(left.month), y(growthValue(left, z))), Offset(x(right.month), y(growthValue(right, z))), strokeWidth = 1.5.dp.toPx()) } } }
        // No segment joins a length measurement (before 24 months) with a standing height
        child.zipWithNext().forEach { (left, right) -> if (!combined || (left.first < 24) == (right.first < 24)) drawLine(Color(0xFF29639E), Offset(x(left.first), y(left.second)), Offset(x(right.first), y(right.second)), strokeWidth = 2.dp.toPx()) }
        // Dots are drawn for every point, including ones not joined by a line across the 24-month
        // switch.
        child.forEach { (age, value) -> drawCircle(Color(0xFF29639E), 4.dp.toPx(), Offset(x(age), y(value))) }
        }
    }
    Text("Edad en años · desliza el gráfico. ${if (combined) "Cambio de longitud a talla a los 24 meses." else if (bmi) "OMS 2007, tablas por sexo." else "Peso/edad no determina sobrepeso."}", style = MaterialTheme.typography.bodySmall)
}

// Drops the row with the given id (if any), appends the replacement and persists the list
private fun saveRow(prefs: SharedPreferences, key: String, rows: MutableState<JSONArray>, id: String?, replacement: JSONObject?) {
    // A non-doctor call is a silent no-op; the save dialog checks the role too.
    if (!CloudSession.isDoctor()) return
    val next = JSONArray()
    // With a null id every row is kept, so a new control only appends; with an id, every row
    // carrying it is dropped.
    for (index in 0 until rows.value.length()) if (id == null || rows.value.optJSONObject(index)?.optString("id") != id) next.put(rows.value.get(index))
    replacement?.let(next::put)
    // apply() writes asynchronously; rows is updated right away so the list recomposes without
    // rereading preferences.
    prefs.edit().putString(key, next.toString()).apply(); rows.value = next
}

/**
 * DatePickerDialog months are zero-based, hence the -1 going in and +1 coming out; maxDate blocks
 * picking any future day.
 */
fun pickDate(context: Context, initial: LocalDate, set: (LocalDate) -> Unit) = DatePickerDialog(context, { _, year, month, day -> set(LocalDate.of(year, month + 1, day)) }, initial.year, initial.monthValue - 1, initial.dayOfMonth).apply {
    datePicker.maxDate = System.currentTimeMillis()
}.show()

/**
 * Returns the raw string unchanged when it is not an ISO date.
 */
fun dateLabel(format: DateTimeFormatter, value: String): String = runCatching { LocalDate.parse(value).format(format) }.getOrDefault(value)
