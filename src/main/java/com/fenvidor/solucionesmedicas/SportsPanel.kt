/*
 * Shows, charts and edits a patient's sports-training records, which are kept as one JSON array
 * string in SharedPreferences under the key "<patient>:sports". SportsPanel reads and parses that
 * string again whenever the key or CloudSession.revision changes, sorts the records newest first
 * and passes shared MutableState holders to the helper composables. The new and edit buttons fill
 * those holders through sportsPanelOpen, SportsPanelConfirm builds a record from them, and
 * sportsPanelPersist rewrites and commits the whole array. Writes go through only when
 * CloudSession.isDoctor() is true and the stored text parsed. SportsPanelSummary picks one measure
 * for SportsTrendChart, which draws up to 30 dated values spaced by real day distance.
 */
package com.fenvidor.solucionesmedicas

import android.app.DatePickerDialog
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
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
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each triple is the JSON key, the label used in the form, latest card and chips, and the unit.
 * List order sets display order, index 2 ("weight") is the summary fallback, and "hr" gets the
 * integer keyboard.
 */
internal val sportsFields = listOf(
    Triple("hours", "Entrenamiento (h/semana)", "h/semana"),
    Triple("hr", "FC en reposo (lpm)", "lpm"),
    Triple("weight", "Peso (kg)", "kg"),
    Triple("fat", "Grasa corporal medida (%)", "%"),
    Triple("muscle", "Masa muscular medida (kg)", "kg")
)

private val sportsDateFormat = DateTimeFormatter.ofPattern("dd/MM/yyyy")
/**
 * Turns an ISO year-month-day string into day/month/year. Any text LocalDate.parse rejects,
 * including an empty string, comes back unchanged.
 */
internal fun sportsDateLabel(value: String) = runCatching { LocalDate.parse(value).format(sportsDateFormat) }
    .getOrDefault(value)

/**
 * Gives null when the key is absent, holds JSON null, or reads as NaN or infinity. A value
 * optDouble can't turn into a number yields NaN, so it is also treated as missing.
 */
internal fun sportsValue(row: JSONObject, field: String) = if (row.has(field) && !row.isNull(field)) {
    row.optDouble(field).takeIf { it.isFinite() }
} else {
    null
}

/**
 * Rounds to one decimal using the device locale, so 72.46 shows as "72.5", or "72,5" where the
 * comma is the decimal separator.
 */
internal fun sportsDisplay(value: Double) = String.format(Locale.getDefault(), "%.1f", value)

@Composable
fun SportsPanel(patient: String) {
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences(CLOUD_PREFS, Context.MODE_PRIVATE) }
    val key = "$patient:sports"
    val cloudRevision = CloudSession.revision
    // Reading CloudSession.revision makes a new revision re-read the stored string. A missing key
    // gives an empty array.
    val raw = remember(key, cloudRevision) { prefs.getString(key, "[]") ?: "[]" }
    // The parse result is kept as a Result so later code can tell unreadable storage apart from an
    // empty list. sportsPanelPersist refuses to write while this is a failure.
    val parsed = remember(raw) { runCatching { JSONArray(raw) } }
    // Working copy of the array, reset whenever the key or the raw text changes. On a parse
    // failure it starts empty, so nothing is shown and nothing is overwritten.
    val list = remember(key, raw) { mutableStateOf(parsed.getOrElse { JSONArray() }) }
    // Entries that are not objects are skipped. ISO dates compare correctly as strings, so the
    // sort is newest day first, with recordedAt breaking ties on the same day. rows.firstOrNull()
    // is therefore the latest record.
    val rows = (0 until list.value.length()).mapNotNull { list.value.optJSONObject(it) }.sortedWith(
        compareByDescending<JSONObject> { it.optString("date") }.thenByDescending { it.optLong("recordedAt") }
    )
    val editable = CloudSession.isDoctor()
    // Form and dialog state is keyed by patient, so switching patient clears any half-filled form.
    // The metric starts on "weight".
    val showForm = remember(key) { mutableStateOf(false) }
    val editId = remember(key) { mutableStateOf<String?>(null) }
    val deleteId = remember(key) { mutableStateOf<String?>(null) }
    val sport = remember(key) { mutableStateOf("") }
    val goal = remember(key) { mutableStateOf("") }
    val note = remember(key) { mutableStateOf("") }
    val method = remember(key) { mutableStateOf("") }
    val date = remember(key) { mutableStateOf(LocalDate.now()) }
    val fields = remember(key) { mutableStateOf<Map<String, String>>(emptyMap()) }
    val msg = remember(key) { mutableStateOf("") }
    val feedback = remember(key) { mutableStateOf("") }
    val metric = remember(key) { mutableStateOf("weight") }

    LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            SportsPanelActions(parsed, editable, editId, msg, sport, rows, goal, method, note, date, fields,
                showForm, feedback)
        }
        // The latest-record card and the summary appear only when at least one record exists.
        rows.firstOrNull()?.let { row -> item { SportsPanelLatest(row) } }
        if (rows.isNotEmpty()) item { SportsPanelSummary(rows, metric) }
        item { SportsPanelHistory(rows) }
        // Uses the record id as the list key, or the record's JSON text when it has no id.
        items(rows.size, key = { rows[it].optString("id", rows[it].toString()) }) { position ->
            ElevatedCard(Modifier.fillMaxWidth()) { with(SportsRowContent(
                rows[position], editable, parsed, editId, msg, sport, rows, goal, method, note, date, fields, showForm,
                deleteId
            )) { Content() } }
        }
    }

    // The form dialog needs both showForm and doctor rights, so setting showForm alone shows
    // nothing to other users.
    if (showForm.value && editable) AlertDialog(
        onDismissRequest = { showForm.value = false },
        confirmButton = {
            SportsPanelConfirm(sport, date, fields, msg, rows, editId, goal, method, note, parsed, list, prefs, key,
                feedback, showForm)
        },
        dismissButton = { TextButton(onClick = { showForm.value = false }) { Text("Cancelar") } },
        title = { Text(if (editId.value == null) "Nuevo control deportivo" else "Editar control deportivo") },
        text = {
            Column(Modifier.fillMaxWidth().heightIn(max = 440.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                // The picker's months are zero-based, hence the -1 and +1. Its maximum date is
                // now, so future days can't be picked.
                OutlinedButton(onClick = {
                    val dialog = DatePickerDialog(context, { _, year, month, day ->
                        date.value = LocalDate.of(year, month + 1, day)
                    }, date.value.year, date.value.monthValue - 1, date.value.dayOfMonth)
                    dialog.datePicker.maxDate = System.currentTimeMillis()
                    dialog.show()
                }) { SportsPanelDateIcon(date) }
                // Each text field is truncated as typed: 120 characters for sport, 500 for goal,
                // 300 for method, 3000 for notes and 20 per measure.
                OutlinedTextField(sport.value, { sport.value = it.take(120) }, label = { Text("Deporte") },
                    modifier = Modifier.fillMaxWidth(), singleLine = true)
                OutlinedTextField(goal.value, { goal.value = it.take(500) }, label = { Text("Objetivo") },
                    modifier = Modifier.fillMaxWidth())
                Text("Completa las medidas disponibles; deja las demás vacías.", style = MaterialTheme.typography.bodySmall)
                sportsFields.forEach { (field, label, _) ->
                    OutlinedTextField(fields.value[field].orEmpty(), {
                        // The map is replaced rather than changed in place, so the state sees a
                        // new value and the fields recompose.
                        fields.value = fields.value + (field to it.take(20))
                    }, label = { SportsPanelFieldLabel(label) }, modifier = Modifier.fillMaxWidth(),
                        keyboardOptions = KeyboardOptions(keyboardType = if (field == "hr") {
                            KeyboardType.Number
                        } else {
                            KeyboardType.Decimal
                        }), singleLine = true)
                }
                OutlinedTextField(method.value, { method.value = it.take(300) }, label = { Text("Control") },
                    modifier = Modifier.fillMaxWidth())
                Text("Grasa y masa muscular: registra mediciones del equipo o evaluación realizada. " +
                    "Usa el mismo método para comparar controles.", style = MaterialTheme.typography.bodySmall)
                OutlinedTextField(note.value, { note.value = it.take(3000) }, label = { Text("Notas") },
                    modifier = Modifier.fillMaxWidth(), minLines = 2)
                // Shows the validation or save error set by SportsPanelConfirm.
                if (msg.value.isNotBlank()) Text(msg.value, color = Color(0xFFB3261E))
            }
        }
    )

    // Deleting calls persist with the record id and no new row. The record is removed and nothing
    // is appended, and the dialog closes whether or not the commit succeeded.
    deleteId.value?.let { id ->
        AlertDialog(onDismissRequest = { deleteId.value = null },
            confirmButton = {
                TextButton(onClick = {
                    sportsPanelPersist(parsed, prefs, key, list, feedback, id, null)
                    deleteId.value = null
                }) { Text("Eliminar") }
            },
            dismissButton = { TextButton(onClick = { deleteId.value = null }) { Text("Conservar") } },
            title = { Text("Eliminar control") },
            text = { Text("¿Eliminar este registro deportivo?") })
    }
}

// Fills the form from the given record, or prepares a new one reusing sport and goal of the latest record.
internal fun sportsPanelOpen(
    rows: List<JSONObject>,
    editId: MutableState<String?>,
    msg: MutableState<String>,
    sport: MutableState<String>,
    goal: MutableState<String>,
    method: MutableState<String>,
    note: MutableState<String>,
    date: MutableState<LocalDate>,
    fields: MutableState<Map<String, String>>,
    showForm: MutableState<Boolean>,
    row: JSONObject?
) {
    // A null row means a new record: editId becomes null, which later makes SportsPanelConfirm
    // create a UUID.
    editId.value = row?.optString("id")
    msg.value = ""
    // For a new record, sport and goal are copied from rows.firstOrNull(), the newest record. When
    // editing, optString returns "" for a missing key, so the fallback is not used.
    sport.value = row?.optString("sport") ?: rows.firstOrNull()?.optString("sport") ?: ""
    goal.value = row?.optString("goal") ?: rows.firstOrNull()?.optString("goal") ?: ""
    method.value = row?.optString("method").orEmpty()
    note.value = row?.optString("note").orEmpty()
    // LocalDate.parse throws on null or bad text, so a new form or an unreadable date starts on
    // today.
    date.value = runCatching { LocalDate.parse(row?.optString("date")) }.getOrDefault(LocalDate.now())
    // Every field key gets an entry: an empty string when missing, otherwise Double.toString, so a
    // stored 72 appears as "72.0".
    fields.value = sportsFields.associate { (field) ->
        field to (row?.let { sportsValue(it, field)?.toString().orEmpty() }.orEmpty())
    }
    showForm.value = true
}

// Drops the record with previousId, appends row when given and stores the list on the device.
internal fun sportsPanelPersist(
    parsed: Result<JSONArray>,
    prefs: SharedPreferences,
    key: String,
    list: MutableState<JSONArray>,
    feedback: MutableState<String>,
    previousId: String?,
    row: JSONObject?
): Boolean {
    // Returns false without touching storage or feedback for non-doctors or unreadable stored
    // data. The confirm button then shows its own message.
    if (!CloudSession.isDoctor() || parsed.isFailure) return false
    val next = JSONArray()
    // Copies every entry except those whose id equals previousId. Non-object entries are copied as
    // they are, so only the edited or deleted record changes.
    for (position in 0 until list.value.length()) {
        val current = list.value.optJSONObject(position)
        if (previousId != null && current?.optString("id") == previousId) continue
        next.put(list.value.get(position))
    }
    // The new or edited record goes to the end; position doesn't matter because the panel sorts on
    // display.
    row?.let { next.put(it) }
    // commit() writes synchronously and reports success. The in-memory list is only replaced on
    // success, so the screen never shows an unsaved state.
    val saved = prefs.edit().putString(key, next.toString()).commit()
    if (saved) {
        list.value = next
        feedback.value = "${if (row == null) "Control eliminado" else "Control guardado"} en este dispositivo. " +
            "Revisa el estado de sincronización."
    } else {
        feedback.value = "No se pudo guardar el control. Inténtalo de nuevo."
    }
    return saved
}

/**
 * Sets the alignment on the shared Paint for each call, because labels on the left and bottom need
 * different alignments.
 */
private fun DrawScope.drawLabel(paint: Paint, value: String, x: Float, y: Float, align: Paint.Align = Paint.Align.CENTER) {
    paint.textAlign = align
    drawContext.canvas.nativeCanvas.drawText(value, x, y, paint)
}

@Composable
internal fun SportsTrendChart(records: List<JSONObject>, field: String, label: String, unit: String) {
    // Records with an unparsable date or no value for the field are dropped. The stable sortedBy
    // keeps same-day readings in recordedAt order, and takeLast(30) keeps the 30 most recent
    // points.
    val data = records.sortedWith(compareBy<JSONObject> { it.optString("date") }.thenBy { it.optLong("recordedAt") })
        .mapNotNull { row -> runCatching { LocalDate.parse(row.optString("date")) }.getOrNull()?.let { day ->
            sportsValue(row, field)?.let { day to it }
        } }
        .sortedBy { it.first }.takeLast(30)
    Text(label, style = MaterialTheme.typography.titleMedium)
    if (data.isEmpty()) {
        Text("Sin mediciones de esta variable.")
        return
    }
    Text("Últimas ${data.size} mediciones (máximo 30) · último valor: ${sportsDisplay(data.last().second)} $unit")
    // The change line needs at least two points on different days; several readings on a single
    // day show no change.
    if (data.size > 1 && data.first().first != data.last().first) {
        Text("Cambio entre el primer y último control: " +
            "${String.format(Locale.getDefault(), "%+.1f", data.last().second - data.first().second)} $unit")
    }
    val minValue = data.minOf { it.second }
    val maxValue = data.maxOf { it.second }
    // The range is padded by 20% of its width, but by at least 1 unit. For 70 to 80 the padding is
    // 2, so the scale runs 68 to 82. For all values 70 it runs 69 to 71, so high minus low stays
    // above zero.
    val padding = maxOf(1.0, (maxValue - minValue) * 0.2)
    val low = (minValue - padding).coerceAtLeast(0.0)
    val high = maxValue + padding
    // Distinct days drive the horizontal scale, the canvas width and the date labels.
    val dates = data.map { it.first }.distinct()
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // Allows 90 dp per distinct day plus 70 dp of margin. For example, 10 days need 970 dp,
        // wider than most screens, so the canvas scrolls horizontally.
        val chartWidth = maxOf(maxWidth, (dates.size * 90 + 70).dp)
        Box(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            contentAlignment = Alignment.TopStart
        ) { Canvas(
            modifier = Modifier.width(chartWidth).height(260.dp).semantics {
                // Screen readers get every plotted date and value, since the drawing itself
                // carries no text semantics.
                contentDescription = "$label: ${data.joinToString { entry -> "${sportsDateLabel(entry.first.toString())}: " +
                    "${sportsDisplay(entry.second)} $unit" }}"
                },
        ) {
            // Margins leave room for the value labels on the left and the date labels below the
            // plot.
            val left = 52.dp.toPx()
            val right = size.width - 28.dp.toPx()
            val top = 38.dp.toPx()
            val bottom = size.height - 50.dp.toPx()
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                textSize = 11.sp.toPx()
                color = android.graphics.Color.DKGRAY
                textAlign = Paint.Align.CENTER
            }
            // Days between the first and last date, kept at least 1 so x() never divides by zero.
            val span = ChronoUnit.DAYS.between(dates.first(), dates.last()).coerceAtLeast(1)
            // Maps a value to the vertical position between low and high.
            fun y(value: Double) = bottom - ((value - low) / (high - low)).toFloat() * (bottom - top)
            // Places dates by real day distance; a single date is centred.
            fun x(value: LocalDate): Float = if (dates.size == 1) ((left + right) / 2f)
            else left + (right - left) * ChronoUnit.DAYS.between(dates.first(), value).toFloat() / span
            // Five gridlines at 0, 25, 50, 75 and 100% of the range. For 68 to 82 these are 68,
            // 71.5, 75, 78.5 and 82.
            for (index in 0..4) {
                val value = low + (high - low) * index / 4
                drawLine(Color(0xFFE2E8F0), Offset(left, y(value)), Offset(right, y(value)), 1.dp.toPx())
                drawLabel(paint, sportsDisplay(value), left - 8.dp.toPx(), y(value) + 4.dp.toPx(), Paint.Align.RIGHT)
            }
            // No segment is drawn between readings on the same day, so those show only as stacked
            // dots.
            data.zipWithNext().forEach { (from, to) ->
                if (from.first != to.first) drawLine(Color(0xFF288C41), Offset(x(from.first), y(from.second)),
                    Offset(x(to.first), y(to.second)), 2.dp.toPx())
            }
            data.forEach { drawCircle(Color(0xFF288C41), 4.dp.toPx(), Offset(x(it.first), y(it.second))) }
            var lastLabel = Float.NEGATIVE_INFINITY
            dates.forEach { day ->
                val position = x(day)
                // A date label is drawn only if it sits at least 72 dp right of the last drawn
                // label; closer dates still get dots but no label.
                if (position - lastLabel >= 72.dp.toPx()) {
                    drawLabel(paint, day.format(DateTimeFormatter.ofPattern("dd/MM/yy")), position, bottom + 24.dp.toPx())
                    lastLabel = position
                }
            }
        } }
    }
    // The caption states the padded scale limits, not the raw minimum and maximum.
    Text("Fechas reales · escala ajustada de ${sportsDisplay(low)} a ${sportsDisplay(high)} $unit. " +
        "Desliza para ver todo el periodo.", style = MaterialTheme.typography.bodySmall)
}

// New control button (only while the stored list is readable) and the last save result.
@Composable
internal fun SportsPanelActions(parsed: Result<JSONArray>, editable: Boolean, editId: MutableState<String?>, msg: MutableState<String>, sport: MutableState<String>, rows: List<JSONObject>, goal: MutableState<String>, method: MutableState<String>, note: MutableState<String>, date: MutableState<LocalDate>, fields: MutableState<Map<String, String>>, showForm: MutableState<Boolean>, feedback: MutableState<String>) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (parsed.isFailure) Text("No se pudieron leer los controles guardados; no se modificarán.", color = Color(0xFFB3261E))
        else if (editable) Button(onClick = { sportsPanelOpen(rows, editId, msg, sport, goal, method, note, date, fields, showForm, null) }) { Text("Nuevo control deportivo") }
        // The feedback text stays until the next save or delete replaces it, or the patient
        // changes.
        if (feedback.value.isNotBlank()) Text(feedback.value, color = MaterialTheme.colorScheme.primary)
    }
}

@Composable
internal fun SportsPanelLatest(row: JSONObject) {
    ElevatedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Último control · ${sportsDateLabel(row.optString("date"))}", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary)
            Text(row.optString("sport"), style = MaterialTheme.typography.titleLarge)
            if (row.optString("goal").isNotBlank()) Text("Objetivo: " + row.optString("goal"))
            // Only measures present in the record are listed.
            sportsFields.forEach { (field, label) -> sportsValue(row, field)?.let { Text("$label: ${sportsDisplay(it)}") } }
        }
    }
}

// The chips choose which variable the trend chart draws.
@Composable
internal fun SportsPanelSummary(rows: List<JSONObject>, metric: MutableState<String>) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Resumen", style = MaterialTheme.typography.titleLarge)
        // Lists each non-blank sport once, in newest-first order.
        Text("${rows.size} controles · ${rows.map { it.optString("sport") }.filter { it.isNotBlank() }.distinct().joinToString()}")
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            sportsFields.forEach { (field, label) -> FilterChip(metric.value == field, { metric.value = field }, { Text(label) }) }
        }
        // Falls back to the weight field if the chosen metric matches no field key.
        val (field, label, unit) = sportsFields.firstOrNull { it.first == metric.value } ?: sportsFields[2]
        SportsTrendChart(rows, field, label, unit)
    }
}

@Composable
internal fun SportsPanelHistory(rows: List<JSONObject>) {
    // Only the heading and the empty message; the record cards are added as separate items by
    // SportsPanel.
    Text("Historial", style = MaterialTheme.typography.titleLarge)
    if (rows.isEmpty()) Text("Sin controles deportivos registrados.")
}

// Validates, then saves a new record or the edited copy of the stored one (keys the form does not
// manage are kept). Blank measures are removed from the record.
@Composable
internal fun SportsPanelConfirm(sport: MutableState<String>, date: MutableState<LocalDate>, fields: MutableState<Map<String, String>>, msg: MutableState<String>, rows: List<JSONObject>, editId: MutableState<String?>, goal: MutableState<String>, method: MutableState<String>, note: MutableState<String>, parsed: Result<JSONArray>, list: MutableState<JSONArray>, prefs: SharedPreferences, key: String, feedback: MutableState<String>, showForm: MutableState<Boolean>) {
    // A non-null result from sportsValidation is shown in the form and stops the save.
    TextButton(onClick = {
        val invalid = sportsValidation(sport.value, date.value, fields.value)
        if (invalid != null) { msg.value = invalid; return@TextButton }
        val row = rows.firstOrNull { editId.value != null && it.optString("id") == editId.value }?.let { JSONObject(it.toString()) }
            ?: JSONObject().put("recordedAt", System.currentTimeMillis())
        row.put("id", editId.value ?: UUID.randomUUID().toString()).put("date", date.value.toString()).put("sport", sport.value.trim())
            .put("goal", goal.value.trim()).put("method", method.value.trim()).put("note", note.value.trim())
        sportsFields.forEach { (field) -> sportsNumber(fields.value[field].orEmpty()).let { if (it == null) row.remove(field) else row.put(field, it) } }
        if (sportsPanelPersist(parsed, prefs, key, list, feedback, editId.value, row)) showForm.value = false
        else msg.value = "No se pudo guardar el control. Ingresa con la cuenta del médico e inténtalo de nuevo."
    }) { Text("Guardar") }
}

@Composable
internal fun SportsPanelDateIcon(date: MutableState<LocalDate>) {
    // The icon is decorative; the date text beside it carries the meaning.
    Icon(Icons.Filled.DateRange, contentDescription = null)
    Text("Fecha: ${sportsDateLabel(date.value.toString())}", Modifier.padding(start = 8.dp))
}

@Composable
internal fun SportsPanelFieldLabel(label: String) = Text(label)
