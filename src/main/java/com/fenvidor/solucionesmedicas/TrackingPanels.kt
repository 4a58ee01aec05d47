/*
 * Schedules WorkManager reminders for patient pending items and medication doses, and renders two
 * Compose panels that edit patient data kept as JSON arrays in SharedPreferences under keys of the
 * form "patient:suffix". ManagementPanel adds rows, stores them, and enqueues a plain reminder;
 * medication rows also get a chained medication request, and its frequency dialog reschedules
 * through scheduleMedication. reconcileMedicationReminders compares two snapshots of a row array
 * and cancels or reschedules only the rows whose timing changed. WeeklyWeightPanel keeps weight
 * controls keyed by date, filters and sorts them for a chart and a history list, and lets the
 * doctor edit or delete entries. Both panels reload from prefs when CloudSession.revision changes,
 * and their write paths check CloudSession.isDoctor() first.
 */
package com.fenvidor.solucionesmedicas

import android.app.DatePickerDialog
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Enqueues a one-shot ReminderWorker with no input data, using the row id as its unique work name,
 * so a later call for the same id replaces the pending one. The delay runs from the local
 * wall-clock now to date; a date two hours ahead gives 7,200,000 ms.
 */
fun schedule(context: Context, id: String, date: LocalDateTime) {
    // A date already in the past gives a negative duration, which is clamped to 0 so the work runs
    // right away.
    val delay = Duration.between(LocalDateTime.now(), date).toMillis().coerceAtLeast(0L)
    val request = OneTimeWorkRequestBuilder<ReminderWorker>()
        .setInitialDelay(delay, TimeUnit.MILLISECONDS).build()
    WorkManager.getInstance(context)
        .enqueueUniqueWork(id, ExistingWorkPolicy.REPLACE, request)
}

/**
 * Enqueues a ReminderWorker that carries the patient, row id, anchor (as an ISO string) and
 * frequency, so the worker can tell which row fired and work out later doses from the anchor. It
 * uses the same unique name as schedule(), so the two requests share one chain. For example, with
 * append false and due 30 minutes ahead, the delay is 1,800,000 ms and any pending work for the id
 * is replaced.
 */
fun scheduleMedication(
    context: Context,
    patient: String,
    id: String,
    anchor: LocalDateTime,
    frequency: String,
    due: LocalDateTime,
    append: Boolean = false,
) {
    val zone = ZoneId.systemDefault()
    // Both instants are taken in the system zone, so a daylight-saving shift inside the wait is
    // counted in the delay. An appended request only starts its delay when the one before it ends
    // (at due), so it gets none.
    val delay = if (append) 0L else Duration.between(java.time.ZonedDateTime.now(zone), due.atZone(zone))
        .toMillis().coerceAtLeast(0L)
    val request = OneTimeWorkRequestBuilder<ReminderWorker>()
        .setInputData(workDataOf(
            "medicationPatient" to patient,
            "medicationId" to id,
            "anchor" to anchor.toString(),
            "frequency" to frequency,
        ))
        .setInitialDelay(delay, TimeUnit.MILLISECONDS).build()
    // APPEND_OR_REPLACE queues this request after the existing work of the same name, or starts a
    // new chain if that work failed or was cancelled.
    WorkManager.getInstance(context).enqueueUniqueWork(
        id,
        if (append) ExistingWorkPolicy.APPEND_OR_REPLACE else ExistingWorkPolicy.REPLACE,
        request,
    )
}

/**
 * Brings WorkManager in line with a change to a patient's row array, given the JSON before and
 * after the change. It does nothing outside a doctor session. Each id found in either snapshot is
 * checked once, because the two key sets are merged.
 */
fun reconcileMedicationReminders(
    context: Context,
    patient: String,
    before: String?,
    after: String?,
) {
    if (!CloudSession.isDoctor()) return
    // Maps id to row. A null input is read as an empty array, unparseable JSON yields an empty
    // map, and non-object entries and blank ids are dropped. When an id appears twice, associateBy
    // keeps the last row.
    fun rows(raw: String?): Map<String, JSONObject> {
        val array = runCatching { JSONArray(raw ?: "[]") }.getOrNull() ?: return emptyMap()
        return List(array.length(), array::optJSONObject).filterNotNull()
            .filter { it.optString("id").isNotBlank() }.associateBy { it.optString("id") }
    }
    val old = rows(before)
    val current = rows(after)
    // Only rows whose schedule-relevant fields changed get their reminder replaced.
    fun signature(row: JSONObject?) = row?.let {
        listOf(it.optString("due"), it.optString("frequency", "once"), it.optBoolean("done").toString())
    }
    (old.keys + current.keys).forEach { id ->
        val row = current[id]
        // For example, a row where only the title was edited keeps the same signature, and its
        // pending reminder is left alone.
        if (signature(old[id]) == signature(row)) return@forEach
        // Removed rows, rows now marked done and rows whose timing changed all lose their pending
        // work here before any rescheduling.
        WorkManager.getInstance(context).cancelUniqueWork(id)
        if (row != null && !row.optBoolean("done")) {
            // A row saved with only a date, which ManagementPanel does when the time fails to
            // parse, does not parse as LocalDateTime, so no reminder is scheduled for it.
            val anchor = runCatching { LocalDateTime.parse(row.optString("due")) }.getOrNull()
            val frequency = row.optString("frequency", "once")
            val due = anchor?.let { nextReminder(it, frequency, LocalDateTime.now()) }
            // This call has no append, so REPLACE applies and the delay runs up to the computed
            // due time.
            if (anchor != null && due != null) scheduleMedication(context, patient, id, anchor, frequency, due)
        }
    }
}

/**
 * Lists the rows stored under "patient:type", with an add form, one card per row and a frequency
 * dialog. The row array is reloaded when the key or the revision changes. The form fields reset
 * only when the key changes.
 */
@Composable
fun ManagementPanel(patient: String, type: String) {
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences(CLOUD_PREFS, Context.MODE_PRIVATE) }
    val key = "$patient:$type"
        // Used as a remember key below, so a new revision drops the in-memory array and reloads it
        // from prefs.
        val revision = CloudSession.revision
    val rowsState = remember(key, revision) { mutableStateOf(JSONArray(prefs.getString(key, "[]"))) }
    var rows by rowsState
    var first by remember(key) { mutableStateOf("") }
    var second by remember(key) { mutableStateOf("") }
    var date by remember(key) { mutableStateOf(LocalDate.now().plusDays(1).toString()) }
    var time by remember(key) { mutableStateOf("09:00") }
    var frequency by remember(key) { mutableStateOf("once") }
    // These are kept as state holders rather than delegated values, so they can be handed to
    // ManagementRowContent, which can then write to them.
    val editFrequencyIdState = remember(key) { mutableStateOf<String?>(null) }
    var editFrequencyId by editFrequencyIdState
    val editFrequencyState = remember(key) { mutableStateOf("once") }
    var editFrequency by editFrequencyState
    val messageState = remember(key) { mutableStateOf("") }
    var message by messageState
    // The launcher goes to ManagementForm, and its result only updates the status message.
    val permission = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.RequestPermission(),
    ) {
        message = if (it) "Notificaciones habilitadas."
        else "Recordatorios guardados; habilita las notificaciones en Ajustes."
    }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
        ManagementForm(type, permission, first, { first = it }, second, { second = it },
            date, { date = it }, time, { time = it }, frequency, { frequency = it }, message, { message = it }) {
            // This is the submit action. Without a doctor session or a title, nothing is stored or
            // scheduled.
            if (!CloudSession.isDoctor()) {
                message = "Ingresa con la cuenta del médico."
                return@ManagementForm
            }
            if (first.isBlank()) return@ManagementForm
            // Works on a copy so that assigning a new instance to rows triggers recomposition.
            // JSONArray equality is by identity, so changing the array in place would not.
            val next = JSONArray(rows.toString())
            val id = UUID.randomUUID().toString()
            // "14:30" gives hour 14 and minute 30, "14" gives minute 0, and a blank time becomes
            // 09:00. Non-numeric or out-of-range parts make due null through runCatching.
            val hour = time.ifBlank { "09:00" }.split(":")
            val due = runCatching { LocalDateTime.of(
                LocalDate.parse(date), java.time.LocalTime.of(hour[0].toInt(), hour.getOrElse(1) { "0" }.toInt()))
            }.getOrNull()
            // "due" holds the date-time the frequency dialog and reconcileMedicationReminders parse.
            next.put(JSONObject().put("id", id).put("title", first).put("detail", second)
                .put("due", due?.toString() ?: date).put("time", time).put("frequency", frequency).put("done", false))
            // The row is written to prefs before the state is updated and before any work is
            // enqueued.
            prefs.edit().putString(key, next.toString()).apply()
            rows = next
            if (due != null) schedule(context, id, due)
            // Medication rows get a second request under the same unique name. APPEND_OR_REPLACE
            // chains it after the plain reminder from the line above, where REPLACE would cancel
            // that reminder, and the titled one follows it at the due time. A new row uses its
            // first due time as the anchor.
            if (type == "Medicación" && due != null) {
                scheduleMedication(context, patient, id, due, frequency, due, append = true)
            }
            message = if (due != null) "Recordatorio programado sin depender de la app."
            else "Guardado, pero revisa la fecha y hora para programar el recordatorio."
            // Title, detail and frequency are cleared, while date and time are kept for the next
            // entry.
            first = ""
            second = ""
            frequency = "once"
        }
        }
        items(rows.length()) { index ->
            val row = rows.getJSONObject(index)
            // The row card (done or dose, installment, end of reminders, frequency, delete) is
            // ManagementRowContent; its frequency button opens the dialog below.
            Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp)) {
                with(ManagementRowContent(row, type, editFrequencyIdState, editFrequencyState, rowsState,
                    index, prefs, key, messageState, context)) { Content() }
            }
        }
    }
    // A non-null id opens the dialog. The chips only change editFrequency, and nothing is stored
    // until Save is pressed.
    editFrequencyId?.let { id ->
        AlertDialog(
            onDismissRequest = { editFrequencyId = null },
            title = { Text("Frecuencia del pendiente", style = MaterialTheme.typography.titleLarge) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    reminderFrequencies.forEach { (value, label) ->
                        FilterChip(
                            selected = editFrequency == value,
                            onClick = { editFrequency = value },
                            label = { FrequencyChipLabel(label) },
                        )
                    }
                    Text("La repetición conserva la fecha y hora iniciales. Para meses más cortos usa su último día. Si seleccionas Una vez después de la fecha inicial, finaliza la repetición.")
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    if (CloudSession.isDoctor()) {
                        // Works on a copy for the same recomposition reason as in the add action.
                        val next = JSONArray(rows.toString())
                        // If the row was removed while the dialog was open, nothing changes and
                        // the dialog simply closes.
                        val row = List(next.length(), next::optJSONObject).filterNotNull().firstOrNull { it.optString("id") == id }
                        // The row's stored due time stays as the anchor, so changing the frequency
                        // keeps the original start date and time.
                        val anchor = row?.let { runCatching { LocalDateTime.parse(it.optString("due")) }.getOrNull() }
                        if (row != null && anchor != null) {
                            val due = nextReminder(anchor, editFrequency, LocalDateTime.now())
                            row.put("frequency", editFrequency)
                            // When there is no next reminder, the row is marked done and stopped.
                            // reconcileMedicationReminders then treats it as done and does not
                            // schedule it again.
                            if (due == null) {
                                row.put("done", true).put("stopped", true)
                            }
                            prefs.edit().putString(key, next.toString()).apply()
                            rows = next
                            // Cancelling first drops both the plain reminder and any chained
                            // medication request for this id before the new one is enqueued.
                            WorkManager.getInstance(context).cancelUniqueWork(id)
                            if (due != null) scheduleMedication(context, patient, id, anchor, editFrequency, due)
                            message = "Frecuencia actualizada: ${reminderFrequencyLabel(editFrequency)}."
                        }
                    }
                    editFrequencyId = null
                }) { Text("Guardar frecuencia") }
            },
            dismissButton = { TextButton(onClick = { editFrequencyId = null }) { Text("Cancelar") } },
        )
    }
}

/**
 * Shows weight controls stored under "patient:weight", one entry per date, together with the
 * treatment start date stored under its own key. Sorted valid entries feed the chart and the
 * history list. Editing goes through WeeklyWeightControlForm, and deletion goes through a
 * confirmation dialog.
 */
@Composable
fun WeeklyWeightPanel(patient: String) {
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences(CLOUD_PREFS, Context.MODE_PRIVATE) }
    val key = "$patient:weight"
    val revision = CloudSession.revision
    // Stored text that does not parse falls back to an empty array instead of failing composition.
    val rows = remember(key, revision) { mutableStateOf(runCatching { JSONArray(prefs.getString(key, "[]")) }.getOrDefault(JSONArray())) }
    val date = remember(key) { mutableStateOf(LocalDate.now()) }
    val startKey = "$patient:treatmentStart"
    // Typed text is only saved when the button below passes validation.
    val treatmentStart = remember(key, revision) { mutableStateOf(prefs.getString(startKey, "") ?: "") }
    val editingDate = remember(key) { mutableStateOf<String?>(null) }
    val deletingDate = remember(key) { mutableStateOf<String?>(null) }
    val weight = remember(key) { mutableStateOf("") }
    val waist = remember(key) { mutableStateOf("") }
    val hip = remember(key) { mutableStateOf("") }
    val fat = remember(key) { mutableStateOf("") }
    val muscle = remember(key) { mutableStateOf("") }
    val note = remember(key) { mutableStateOf("") }
    val message = remember(key) { mutableStateOf("") }
    val canEdit = CloudSession.isDoctor()
    // Writes prefs and then state; without a doctor session it only sets a message.
    fun persist(next: JSONArray) {
        if (!CloudSession.isDoctor()) { message.value = "Ingresa con la cuenta del médico."; return }
        prefs.edit().putString(key, next.toString()).apply(); rows.value = next
    }
    fun clearForm() {
        editingDate.value = null; date.value = LocalDate.now(); weight.value = ""; waist.value = ""; hip.value = ""
        fat.value = ""; muscle.value = ""; note.value = ""
    }
    // DatePickerDialog months start at 0, hence the +1 and -1. maxDate set to now blocks future
    // dates.
    fun chooseDate() {
        val base = date.value
        DatePickerDialog(context, { _, y, m, d -> date.value = LocalDate.of(y, m + 1, d) },
            base.year, base.monthValue - 1, base.dayOfMonth).apply {
            datePicker.maxDate = System.currentTimeMillis()
            show()
        }
    }
    val formatter = DateTimeFormatter.ofPattern("dd/MM/yyyy")
    // Keeps entries with an ISO date and a finite positive weight; a missing weight reads as NaN
    // and is dropped. ISO yyyy-MM-dd strings sort in date order, so sorting by string is newest
    // first.
    val sorted = List(rows.value.length()) { rows.value.optJSONObject(it) }
        .filter { row -> row != null && runCatching { LocalDate.parse(row.optString("date")) }.isSuccess && row.optDouble("weight").let { !it.isNaN() && !it.isInfinite() && it > 0 } }
        .sortedByDescending { it!!.getString("date") }
    // The !! cannot fail here because the filter already removed null rows.
    val measurementRecords = sorted.map {
        LocalDate.parse(it!!.getString("date")) to it.getDouble("weight")
    }
    val weeklyPoints = weightMeasurements(measurementRecords)
    Card(Modifier.fillMaxWidth(),colors = CardDefaults.cardColors(containerColor = Color.White),shape = RoundedCornerShape(22.dp)) {
        Column(Modifier.padding(16.dp),verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Evolución · V0.10", style = MaterialTheme.typography.titleLarge)
            if (canEdit) {
                OutlinedTextField(
                    treatmentStart.value,
                    { treatmentStart.value = it },
                    label = { Text("Inicio del tratamiento (AAAA-MM-DD)") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                )
                // Rejects a date that does not parse or lies in the future, and saves a valid one
                // in ISO form.
                OutlinedButton(onClick = {
                    val parsed = runCatching { LocalDate.parse(treatmentStart.value) }.getOrNull()
                    if (parsed == null || parsed.isAfter(LocalDate.now())) {
                        message.value = "Ingresa una fecha de inicio válida, no futura."
                        return@OutlinedButton
                    }
                    if (CloudSession.isDoctor()) {
                        prefs.edit().putString(startKey, parsed.toString()).apply()
                        message.value = "Inicio del tratamiento guardado."
                    }
                }) { Text("Guardar inicio del tratamiento") }
                // The same form is shown inline or inside the edit dialog.
                val controlForm: @Composable () -> Unit = {
                    WeeklyWeightControlForm(
                        context,
                        sorted.filterNotNull(),
                        weight,
                        waist,
                        hip,
                        fat,
                        muscle,
                        date,
                        note,
                        message,
                        editingDate,
                        rows,
                        prefs,
                        key,
                        formatter,
                    )
                }
                // A non-null editingDate moves the form into a dialog, and dismissing that dialog
                // resets the form.
                if (editingDate.value == null) controlForm() else AlertDialog(
                    onDismissRequest = { clearForm(); message.value = "" },
                    title = { Text("Editar control") },
                    text = { controlForm() },
                    confirmButton = {},
                    dismissButton = {
                        EditCancelButton(
                            editingDate,
                            date,
                            weight,
                            waist,
                            hip,
                            fat,
                            muscle,
                            note,
                            message,
                        )
                    },
                )
            }
            if (weeklyPoints.isNotEmpty()) {
                Text("Gráfico del peso", style = MaterialTheme.typography.titleMedium)
                WeightTrendChart(weeklyPoints)
            }
            Text("Historial por fecha", style = MaterialTheme.typography.titleMedium)
            if (sorted.isEmpty()) Text("Aún no hay controles registrados.")
            sorted.filterNotNull().forEach { row ->
                HorizontalDivider()
                Text(LocalDate.parse(row.getString("date")).format(formatter), style = MaterialTheme.typography.titleMedium)
                Text("Peso: ${row.getDouble("weight")} kg")
                // Each entry is ((field, label), unit). Only fields present in the row are shown.
                listOf("waist" to "Cintura" to "cm", "hip" to "Cadera" to "cm",
                    "fat" to "Grasa corporal" to "%", "muscle" to "Masa muscular" to "kg").forEach { (fieldLabel, unit) ->
                    val (field, label) = fieldLabel
                    if (row.has(field)) Text("$label: ${row.optDouble(field)} $unit")
                }
                row.optString("note").takeIf { it.isNotBlank() }?.let { Text(it) }
                if (canEdit) {
                    // Loads the row into the form. Optional fields that are missing read as NaN,
                    // fail isFinite and become blank.
                    TextButton(onClick = {
                        val currentDate = row.getString("date")
                        editingDate.value = currentDate
                        date.value = LocalDate.parse(currentDate)
                        weight.value = row.getDouble("weight").toString()
                        waist.value = row.optDouble("waist").takeIf { it.isFinite() }?.toString() ?: ""
                        hip.value = row.optDouble("hip").takeIf { it.isFinite() }?.toString() ?: ""
                        fat.value = row.optDouble("fat").takeIf { it.isFinite() }?.toString() ?: ""
                        muscle.value = row.optDouble("muscle").takeIf { it.isFinite() }?.toString() ?: ""
                        note.value = row.optString("note"); message.value = "Control seleccionado. Modifica los campos de arriba."
                    }) { Text("Editar") }
                    TextButton(onClick = { deletingDate.value = row.getString("date") }) { Text("Eliminar") }
                }
            }
        }
    }
    deletingDate.value?.let { selectedDate ->
        AlertDialog(onDismissRequest = { deletingDate.value = null }, title = { Text("Eliminar control") },
            text = { Text("Se eliminará el registro del ${LocalDate.parse(selectedDate).format(formatter)}.") },
            confirmButton = { TextButton(onClick = {
                val next = JSONArray()
                for (i in 0 until rows.value.length()) if (rows.value.optJSONObject(i)?.optString("date") != selectedDate) next.put(rows.value.get(i))
                persist(next); if (editingDate.value == selectedDate) clearForm(); deletingDate.value = null
            }) { Text("Eliminar") } },
            dismissButton = { TextButton(onClick = { deletingDate.value = null }) { Text("Cancelar") } })
    }
}
