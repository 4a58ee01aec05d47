/*
 * Shows and edits one patient's appointments or charges, kept as a JSON array in private shared
 * preferences under a key built from the patient and the mode. The stored string is parsed into
 * `rows`, and it is read again whenever the key or `CloudSession.revision` changes. `records` is a
 * sorted copy of `rows` that drives the list. Every write stores the new array in preferences
 * first and then sets `rows`. WorkManager unique work named after each row id ties a reminder to
 * an appointment, so editing replaces it and completing, paying or deleting cancels it. The
 * top-level helpers parse and format amounts and dates for the panel.
 */
package com.fenvidor.solucionesmedicas

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Accepts digits with an optional one or two decimals, and treats a comma as the decimal point.
 * For example, "12,5" becomes 12.50. Inputs like "12.345", "-3", "0" or anything above 1,000,000
 * give null. The regex limits the decimals, so `RoundingMode.UNNECESSARY` never has to round.
 */
fun agendaMoney(text: String): BigDecimal? = runCatching {
    val clean = text.trim().replace(',', '.')
    require(clean.matches(Regex("[0-9]+(?:\\.[0-9]{1,2})?")))
    BigDecimal(clean).setScale(2, RoundingMode.UNNECESSARY).also {
        require(it > BigDecimal.ZERO && it <= BigDecimal("1000000"))
    }
}.getOrNull()

/**
 * Reads "value" as text, so a stored double such as 150.0 gives "150.0" and then 150.00. Missing
 * or non-numeric values count as zero.
 */
fun agendaTotal(row: JSONObject) = runCatching {
    BigDecimal(row.optString("value", "0").replace(',', '.')).setScale(2, RoundingMode.HALF_UP)
}.getOrDefault(BigDecimal.ZERO)

/**
 * A row flagged done counts as fully paid whatever its "paid" field says. Otherwise "paid" is
 * parsed without comma handling, and text that cannot be parsed counts as zero.
 */
fun agendaPaid(row: JSONObject) = if (row.optBoolean("done")) agendaTotal(row) else runCatching {
    BigDecimal(row.optString("paid", "0")).setScale(2, RoundingMode.HALF_UP)
}.getOrDefault(BigDecimal.ZERO)

/**
 * Always shows two decimals, so 12.5 is shown as "$12.50".
 */
fun agendaAmount(value: BigDecimal) =
    "$" + value.setScale(2, RoundingMode.HALF_UP).toPlainString()

/**
 * Expects ISO local date-time text with a 'T'. Anything else, such as an installment fallback like
 * "x 00:00", is returned unchanged instead of throwing.
 */
fun agendaDate(text: String) = runCatching {
    LocalDateTime.parse(text).format(DateTimeFormatter.ofPattern("dd/MM/yyyy · HH:mm"))
}.getOrDefault(text)

/**
 * Renders the entry form, the sorted record list and the delete and payment dialogs for one
 * patient. `payments` switches between charges, whose value is money, and appointments, whose
 * value is minutes. All writes are meant for the doctor account, and `canWrite` disables the
 * controls for anyone else.
 */
@Composable
fun ClinicAgendaPanel(patient: String, payments: Boolean) {
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences(CLOUD_PREFS, Context.MODE_PRIVATE) }
    // Appointments and charges of each patient are stored under separate keys.
    val key = "$patient:${if (payments) "Pagos" else "Citas"}"
    val revision = CloudSession.revision
    // A revision bump from `CloudSession` forces a fresh read of preferences. Stored text that is
    // not a valid JSON array falls back to an empty list, so the panel never crashes on bad data.
    val rows = remember(key, revision) {
        mutableStateOf(runCatching {
            JSONArray(prefs.getString(key, "[]"))
        }.getOrDefault(JSONArray()))
    }
    // Form and dialog state is keyed on `key`, so switching patient or mode clears it instead of
    // carrying values across.
    val title = remember(key) { mutableStateOf("") }
    val extra = remember(key) { mutableStateOf("") }
    val day = remember(key) { mutableStateOf(LocalDate.now()) }
    val time = remember(key) { mutableStateOf(LocalTime.of(9, 0)) }
    // Holds the id of the row loaded into the form, or null when the form creates a new row. It
    // also decides the button label "Agregar" or "Listo".
    val editing = remember(key) { mutableStateOf<String?>(null) }
    val note = remember(key) { mutableStateOf("") }
    // `deleting` and `paying` hold the id whose dialog is open, and null means no dialog.
    val deleting = remember(key) { mutableStateOf<String?>(null) }
    val paying = remember(key) { mutableStateOf<String?>(null) }
    val abono = remember(key) { mutableStateOf("") }
    val payDate = remember(key) { mutableStateOf(LocalDate.now()) }
    val payError = remember(key) { mutableStateOf("") }
    val list = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val canWrite = CloudSession.isDoctor()
    // Sorting on the ISO "due" text puts earlier dates first, because the fields run from year
    // down to minute.
    val records = (0 until rows.value.length()).mapNotNull { rows.value.optJSONObject(it) }
        .sortedBy { it.optString("due") }
    // Copies every row whose id differs from `id`, then appends `item` if it is given. A null
    // `item` deletes the row, and a null `id` keeps every row and only appends. An edited row
    // therefore moves to the end of the stored array, which does not matter because the display
    // sorts. Doctor access is checked again here because `canWrite` was read at composition time.
    fun save(id: String?, item: JSONObject?) {
        if (!CloudSession.isDoctor()) {
            note.value = "Ingresa con la cuenta del médico."; return
        }
        val next = JSONArray()
        repeat(rows.value.length()) { index ->
            val old = rows.value.optJSONObject(index)
            if (id == null || old?.optString("id") != id) next.put(rows.value.get(index))
        }
        item?.let { next.put(it) }
        prefs.edit().putString(key, next.toString()).apply()
        rows.value = next
    }
    fun choose(start: LocalDate, update: (LocalDate) -> Unit, futureAllowed: Boolean = true) {
        // The platform picker uses zero-based months, hence the -1 going in and the +1 coming
        // back. With `futureAllowed` false, days after today cannot be chosen.
        android.app.DatePickerDialog(context, { _, year, month, day ->
            update(LocalDate.of(year, month + 1, day))
        }, start.year, start.monthValue - 1, start.dayOfMonth).also { dialog ->
            if (!futureAllowed) dialog.datePicker.maxDate = System.currentTimeMillis()
        }.show()
    }
    // Returns the form to a new entry for today at 09:00.
    fun reset() {
        editing.value = null; title.value = ""; extra.value = ""; day.value = LocalDate.now()
        time.value = LocalTime.of(9, 0)
    }
    // The result only updates the note. After granting, the user has to press the add button
    // again, because that click was abandoned.
    val permission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {
        note.value = if (it) "Notificaciones habilitadas."
        else "Puedes habilitar los avisos en Ajustes del teléfono."
    }
    LazyColumn(state = list, verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            Text(
                if (payments) "Cobros" else "Agenda",
                fontSize = 20.sp, fontWeight = FontWeight.Bold
            )
            if (payments) Card(Modifier.fillMaxWidth()) { ClinicAgendaCardRecords(records) }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Long text is cut at 90 characters as it is typed, not rejected.
                OutlinedTextField(title.value, { title.value = it.take(90) },
                    label = { Text(if (payments) "Concepto" else "Motivo") },
                    singleLine = true, modifier = Modifier.weight(1f)
                )
                // One field holds the charge amount or the duration, depending on mode, and is
                // capped at 20 characters.
                OutlinedTextField(extra.value, { extra.value = it.take(20) },
                    label = { Text(if (payments) "Valor" else "Duración") },
                    keyboardOptions = KeyboardOptions(
                        keyboardType = if (payments) KeyboardType.Decimal else KeyboardType.Number
                    ), singleLine = true, modifier = Modifier.weight(.65f)
                )
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                OutlinedButton({ choose(day.value, { day.value = it }) },
                    Modifier.weight(1f)) {
                    Text(day.value.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")))
                }
                OutlinedButton({
                    android.app.TimePickerDialog(context, { _, hour, minute ->
                        time.value = LocalTime.of(hour, minute)
                    }, time.value.hour, time.value.minute, true).show()
                }, Modifier.weight(.8f)) {
                    Text(time.value.format(DateTimeFormatter.ofPattern("HH:mm")))
                }
                Button({
                    // On API 33 and later, saving an appointment without notification permission
                    // stops here and asks for it. The form keeps its values so the user can retry.
                    if (!payments && Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(
                            context, Manifest.permission.POST_NOTIFICATIONS
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        permission.launch(Manifest.permission.POST_NOTIFICATIONS); return@Button
                    }
                    val clean = title.value.trim()
                    // The duration must be two or three digits and between 10 and 480 minutes. "9"
                    // fails the regex and "500" fails the range.
                    val minutes = extra.value.trim().takeIf { it.matches(Regex("[0-9]{2,3}")) }
                        ?.toIntOrNull()?.takeIf { it in 10..480 }
                    // Parsed in both modes but only checked for charges.
                    val amount = agendaMoney(extra.value)
                    if (clean.isBlank() || (payments && amount == null) ||
                        (!payments && minutes == null)
                    ) {
                        note.value = if (payments) "Concepto y valor requeridos."
                        else "Motivo y duración requeridos."; return@Button
                    }
                    // Reusing the edited id makes `save` replace the row and makes
                    // `enqueueUniqueWork` replace its reminder.
                    val id = editing.value ?: UUID.randomUUID().toString()
                    val due = LocalDateTime.of(day.value, time.value)
                    // Only appointments must lie in the future, so charges may be dated in the
                    // past.
                    if (!payments && due.isBefore(LocalDateTime.now())) {
                        note.value = "Selecciona una fecha y hora futuras."; return@Button
                    }
                    val old = records.firstOrNull { it.optString("id") == id }
                    // Keeps the amount already paid from the previous version of the row. It
                    // prefers a numeric "paid", then "paid" stored as text, then other fallbacks.
                    // A new row starts at 0.
                    val paid = (old?.opt("paid") as? Number)?.toDouble()
                        ?: if (old?.has("paid") == true) old.optString("paid", "0").toDoubleOrNull() ?: 0.0
                        else if (old?.has("done") == true) (old.optString("value", "0")
                            .replace(',', '.').toDoubleOrNull() ?: 0.0) else 0.0
                    // The total cannot drop below what has been paid. The small epsilon absorbs
                    // double rounding, so with 50.0 paid, 50.00 is accepted and 49.99 is rejected.
                    if (payments && amount!!.toDouble() + 0.000001 < paid) {
                        note.value = "No reduzcas el total por debajo de los pagos registrados."
                        return@Button
                    }
                    // Both modes store "value" as a double, so a 30-minute duration is saved as
                    // 30.0 and read back with `optInt`.
                    val value = (if (payments) amount!! else minutes!!.toBigDecimal()).toDouble()
                    val item = JSONObject()
                        .put("id", id).put("title", clean).put("value", value)
                        .put("paid", paid).put("due", due.toString())
                        .put("installments", old?.optJSONArray("installments") ?: JSONArray())
                        .put("done", payments && amount!!.compareTo(BigDecimal(paid.toString())) <= 0)
                        .also { old?.optString("completedAt", "")?.takeIf { it.isNotBlank() }?.let { value -> it.put("completedAt", value) } }
                    save(id, item)
                    if (payments) {
                        // Charges never need a reminder, so any work under this id is dropped.
                        WorkManager.getInstance(context).cancelUniqueWork(id)
                    } else {
                        // Reminder fires 15 minutes before the appointment.
                        val request = OneTimeWorkRequestBuilder<AgendaReminderWorker>()
                            .setInitialDelay(
                                Duration.ofMillis(
                                    due.minusMinutes(15).atZone(ZoneId.systemDefault())
                                        .toInstant().toEpochMilli() - System.currentTimeMillis()
                                )
                            ).setInputData(
                                workDataOf(
                                    AgendaReminderWorker.TITLE to "En 15 minutos: $clean",
                                    AgendaReminderWorker.TEXT to "Es el momento de revisar o registrar la cita",
                                    AgendaReminderWorker.ID to id
                                )
                            ).build()
                        // For example, an appointment due at 10:00 gets a job set for 09:45.
                        // `REPLACE` drops the previous job for the same id, so rescheduling never
                        // leaves a stale reminder.
                        WorkManager.getInstance(context).enqueueUniqueWork(
                            id, ExistingWorkPolicy.REPLACE, request
                        )
                    }
                    // Runs only after a successful save, so a rejected input stays in the form for
                    // correction.
                    reset()
                }, enabled = canWrite) { Text(if (editing.value == null) "Agregar" else "Listo") }
            }
            if (note.value.isNotBlank()) Text(note.value)
        }
        // Rows without an id fall back to their full JSON text as the list key.
        items(records, key = { it.optString("id", it.toString()) }) { row ->
            val value = agendaTotal(row)
            val paid = agendaPaid(row)
            // The balance is clamped at zero, so a value of 100 with 120 paid shows a balance of
            // 0.
            val pending = value.subtract(paid).max(BigDecimal.ZERO)
            // For charges, completion comes from the amounts and not the done flag. For
            // appointments, it comes from the flag.
            val completed = if (payments) paid >= value else row.optBoolean("done")
            // For an appointment that is not done, paid counts as 0, so the pending value equals
            // the duration. It is marked overdue once its due time has passed, while done
            // appointments and fully paid charges never are.
            val past = pending > BigDecimal.ZERO && LocalDateTime.parse(row.optString("due"))
                .isBefore(LocalDateTime.now())
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Column(Modifier.weight(1f)) {
                    Text(
                        agendaDate(row.optString("due")) + "  " + row.optString("title"),
                        fontWeight = FontWeight.Bold
                    )
                    if (payments) Text(
                        "Abonado: ${agendaAmount(paid)} · Saldo: ${agendaAmount(pending)}" +
                            if (past) " · Vencido" else ""
                    ) else Text("Duración: ${row.optInt("value")} min")
                }
                // The label order matters. A fully paid charge shows "Pagado" before the
                // partial-payment check can show "Abonado".
                Text(
                    when {
                        payments && completed -> "Pagado"
                        payments && paid > BigDecimal.ZERO -> "Abonado"
                        payments -> "Pendiente"
                        completed -> "Atendida"
                        else -> "Pendiente"
                    },
                    color = when {
                        completed -> Color(0xFF40D98C)
                        past -> Color(0xFFFF8A8A)
                        paid > BigDecimal.ZERO -> Color(0xFF89D3FF)
                        else -> Color.Unspecified
                    }
                )
                // Payments are only offered while a balance remains.
                if (payments) TextButton({
                    paying.value = row.optString("id")
                    abono.value = ""; payDate.value = LocalDate.now(); payError.value = ""
                }, enabled = pending > BigDecimal.ZERO && canWrite) {
                    Text("Abonar")
                }
                TextButton({
                    editing.value = row.optString("id"); title.value = row.optString("title")
                    // For charges, the stored text such as "150.0" is loaded as is, and
                    // `agendaMoney` accepts it on save. For appointments, the double is read back
                    // as whole minutes.
                    extra.value = if (payments) {
                        row.optString("value", "0").replace(',', '.')
                    } else {
                        row.optInt("value").toString()
                    }
                    val date = LocalDateTime.parse(row.optString("due"))
                    day.value = date.toLocalDate(); time.value = date.toLocalTime()
                    // Scrolls to the top, where the form that now holds this row is shown.
                    scope.launch { list.animateScrollToItem(0) }
                }, enabled = !completed && canWrite) { Text("Editar") }
                if (!payments) {
                    Button({
                        // Rebuilds the array with a copy of this row whose done flag is flipped.
                        // The completion time is stamped to the minute, or cleared when the row is
                        // reopened. The row's position in the stored array is unchanged.
                        val next = JSONArray()
                        repeat(rows.value.length()) { index ->
                            val item = rows.value.optJSONObject(index)
                            if (item?.optString("id") == row.optString("id")) {
                                next.put(JSONObject(item.toString())
                                    .put("done", !completed)
                                    .put("completedAt", if (completed) "" else LocalDateTime.now().withSecond(0).withNano(0).toString()))
                            } else next.put(rows.value.get(index))
                        }
                        // Marking an appointment attended cancels its reminder. Reopening it does
                        // not schedule a new one.
                        if (!completed) {
                            WorkManager.getInstance(context).cancelUniqueWork(row.optString("id"))
                        }
                        prefs.edit().putString(key, next.toString()).apply()
                        rows.value = next
                    }, enabled = canWrite) {
                        Text(if (completed) "Reabrir" else "Atendida")
                    }
                }
                TextButton(
                    { deleting.value = row.optString("id") },
                    enabled = canWrite
                ) {
                    Text("Eliminar", color = Color(0xFFFF8A8A))
                }
            }
            if (payments) {
                // Lists each stored installment by date. Entries without a "date" are built from
                // "labelDate" and shown as plain text by `agendaDate`.
                val history = row.optJSONArray("installments") ?: JSONArray()
                for (index in 0 until history.length()) {
                    val item = history.optJSONObject(index) ?: continue
                    Text(
                        "      ${agendaDate(item.optString("date", "${item.optString("labelDate")} 00:00"))}" +
                        "  Abono registrado")
                }
            }
        }
    }
    deleting.value?.let { id ->
        AlertDialog({ deleting.value = null },
            {
                TextButton({
                    // Removes the record, cancels its work and clears the form if this row was
                    // loaded for editing, so a later save cannot bring the row back.
                    save(id, null)
                    WorkManager.getInstance(context).cancelUniqueWork(id)
                    if (editing.value == id) reset(); deleting.value = null
                }) { Text("Eliminar") }
            },
            dismissButton = { TextButton({ deleting.value = null }) { Text("Cancelar") } },
            title = { Text(if (payments) "¿Eliminar cobro?" else "¿Eliminar cita?") },
            text = {
                Text(
                    if (payments) "Se eliminará este cobro y su historial de abonos." else
                    "Se eliminará la cita y su recordatorio de este teléfono."
                )
            }
        )
    }
    paying.value?.let { id ->
        val row = records.firstOrNull { it.optString("id") == id }
        if (row != null) {
            val total = agendaTotal(row)
            val pending = total.subtract(agendaPaid(row)).max(BigDecimal.ZERO)
            AlertDialog({ paying.value = null }, {
                TextButton({
                    val additional = agendaMoney(abono.value)
                    // The payment must be a valid amount no greater than the balance, and it
                    // cannot be dated in the future. With a balance of 40, entering 50 shows the
                    // error.
                    if (additional == null || additional > pending ||
                        payDate.value.isAfter(LocalDate.now())
                    ) payError.value =
                        "Ingresa un valor positivo, con hasta 2 decimales, que no supere el saldo y una fecha no futura."
                    else if (CloudSession.isDoctor()) {
                        val item = JSONObject(row.toString())
                        val history = item.optJSONArray("installments") ?: JSONArray()
                        // The chosen day is combined with the current time, cut to the minute.
                        val completedDate = LocalDateTime.of(payDate.value, LocalTime.now()
                            .withSecond(0).withNano(0)).toString()
                        history.put(JSONObject()
                            .put("amount", additional.toDouble()).put("date", completedDate))
                        // For example, with a total of 100, 60 already paid and a payment of 40,
                        // `nextPaid` reaches 100. The row is then marked done, stamped with
                        // `completedDate`, and its work is cancelled.
                        val nextPaid = agendaPaid(row).add(additional)
                        item.put("paid", nextPaid.toDouble())
                            .put("installments", history)
                            .put("done", nextPaid >= agendaTotal(row))
                        if (nextPaid >= agendaTotal(row)) {
                            item.put("completedAt", completedDate)
                            WorkManager.getInstance(context).cancelUniqueWork(id)
                        }
                        save(id, item); paying.value = null
                        note.value = "Pago registrado. Revisa el estado de sincronización."
                    }
                }) { Text("Registrar") }
            }, dismissButton = { TextButton({ paying.value = null }) {
                Text("Cancelar") } },
                title = { Text("Abono") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // `pending` was computed from the row before this payment and is shown as
                        // the upper limit.
                        Text("Saldo: ${agendaAmount(pending)}")
                        OutlinedTextField(abono.value, { abono.value = it.take(20) },
                            label = { Text("Valor a pagar") },
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Decimal
                            ))
                        // Fills in the exact balance, such as "40.00", which `agendaMoney` always
                        // accepts.
                        TextButton({ abono.value = pending.toPlainString() })
                        { Text("Pagar saldo completo") }
                        OutlinedButton({
                            // Payment dates are capped at today, matching the check made when the
                            // payment is registered.
                            choose(payDate.value, { payDate.value = it }, futureAllowed = false)
                        }) {
                            Text("Fecha: ${payDate.value.format(
                                DateTimeFormatter.ofPattern("dd/MM/yyyy")
                            )}")
                        }
                        if (payError.value.isNotBlank()) Text(
                            payError.value, color = Color(0xFFB3261E)
                        )
                    }
                }
            )
        }
    }
}
