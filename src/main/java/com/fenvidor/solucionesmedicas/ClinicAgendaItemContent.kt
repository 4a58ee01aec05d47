/*
 * Shows the add and edit form for agenda entries, as appointments or as charges depending on
 * payments, plus a card summing charges. The form's fields live in MutableState holders supplied
 * by the caller, which the class reads and writes through delegated properties. Saving validates
 * the input and builds or copies a JSON row. It passes the row to update, which rebuilds the row
 * array and hands it to persistRows, then cancels and may reschedule the reminder work under the
 * row's id. reset then clears the shared state.
 */
package com.fenvidor.solucionesmedicas

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.TimePickerDialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.text.input.KeyboardType
import androidx.work.WorkManager
import java.math.BigDecimal
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no state of its own: every field it edits belongs to the caller, and records is only read,
 * to find the row being edited.
 */
internal class ClinicAgendaItemContent(
    private val payments: Boolean,
    private val canEdit: Boolean,
    private val titleState: MutableState<String>,
    private val valueState: MutableState<String>,
    private val context: Context,
    private val dateState: MutableState<LocalDate>,
    private val timeState: MutableState<LocalTime>,
    private val statusState: MutableState<String>,
    private val records: List<JSONObject>,
    private val editingState: MutableState<String?>,
    private val rowsState: MutableState<JSONArray>,
    private val prefs: SharedPreferences,
    private val key: String,
    private val permission: ManagedActivityResultLauncher<String, Boolean>
) {
    /**
     * Each delegated property reads and writes its MutableState directly, so changes made here
     * recompose any caller that observes the same holder.
     */
    private var title by titleState
    private var value by valueState
    private var date by dateState
    private var time by timeState
    private var status by statusState
    private var editing by editingState

    @Composable
    fun LazyItemScope.Content() {
        Text(if (payments) "Pagos · V0.11" else "Citas · V0.11", style = MaterialTheme.typography.headlineSmall)
        // The charge summary card appears only in payments mode.
        if (payments) Card(Modifier.fillMaxWidth()) { ClinicAgendaCardRecords(records) }
        if (canEdit) {
            Text(if (editing == null) { if (payments) "Nuevo cobro" else "Nueva cita" } else if (payments) "Editar cobro" else "Editar cita", style = MaterialTheme.typography.titleMedium)
            // Input is truncated, not rejected: a title past 200 characters keeps its first 200.
            OutlinedTextField(title, { title = it.take(200) }, label = { Text(if (payments) "Concepto" else "Nombre de la cita") }, modifier = Modifier.fillMaxWidth())
            // The value is capped at 20 characters for charges and 2000 for appointment reasons.
            // Charges also get a decimal keyboard.
            OutlinedTextField(value, { value = it.take(if (payments) 20 else 2000) }, label = { Text(if (payments) "Valor" else "Motivo de la cita") }, keyboardOptions = KeyboardOptions(keyboardType = if (payments) KeyboardType.Decimal else KeyboardType.Text), modifier = Modifier.fillMaxWidth())
            OutlinedButton({ pickDate(context, date, { date = it }) }) { Text(if (payments) "Fecha del cobro: $date" else "Fecha: $date") }
            // The picker opens in 24-hour mode at the current time and stores only hour and
            // minute.
            OutlinedButton({ TimePickerDialog(context, { _, h, m -> time = LocalTime.of(h, m) }, time.hour, time.minute, true).show() }) { Text("Hora: $time") }
            Button({
                // money stays null outside payments mode. In payments mode a null result from
                // agendaMoney counts as invalid input.
                val money = if (payments) agendaMoney(value) else null
                // Because && binds tighter than ||, this fails on a blank title, a blank value, or
                // a charge whose money is null.
                if (title.isBlank() || value.isBlank() || payments && money == null) status = if (payments) "Completa el concepto y un valor positivo con hasta 2 decimales." else "Completa el nombre y el motivo."
                else {
                    // When editing is null no string id equals it, so old is null and a fresh row
                    // is built.
                    val old = records.firstOrNull { it.optString("id") == editing }
                    val id = editing ?: UUID.randomUUID().toString()
                    // Copying through toString keeps the old row's other fields, such as done,
                    // without mutating the object held in records.
                    val row = if (old == null) JSONObject().put("id", id).put("done", false) else JSONObject(old.toString())
                    val due = LocalDateTime.of(date, time)
                    // Charges store the parsed amount in plain decimal form with no exponent.
                    // Appointments store the trimmed text.
                    val stored = money?.toPlainString() ?: value.trim()
                    row.put("title", title.trim()).put("value", stored).put("due", due.toString())
                    update(prefs, key, statusState, rowsState, editing, row)
                    // Any earlier reminder for this id is cancelled first, so an edited time does
                    // not leave the old one pending.
                    WorkManager.getInstance(context).cancelUniqueWork(id)
                    // A reminder is scheduled only for a future due time on a row not marked done.
                    if (due.isAfter(LocalDateTime.now()) && !row.optBoolean("done")) schedule(context, id, due)
                    reset(editingState, titleState, valueState, dateState, timeState); status = "Guardado. Revisa el estado de sincronización."
                }
            }) { Text(if (editing == null) { if (payments) "Guardar cobro" else "Guardar cita" } else "Actualizar") }
            if (editing != null) TextButton({ reset(editingState, titleState, valueState, dateState, timeState) }) { Text("Cancelar edición") }
            // Only API 33 and later need the runtime POST_NOTIFICATIONS permission, so the button
            // appears only there.
            if (Build.VERSION.SDK_INT >= 33) TextButton({ permission.launch(POST_NOTIFICATIONS) }) { Text("Activar avisos locales") }
            Text("Los avisos futuros se programan en este teléfono y Android puede retrasarlos. No se envían notificaciones remotas al paciente.", style = MaterialTheme.typography.bodySmall)
        }
        if (status.isNotBlank()) Text(status)
        Text(if (payments) "Historial de cobros" else "Agenda por fecha", style = MaterialTheme.typography.titleLarge)
        if (records.isEmpty()) Text(if (payments) "Sin cobros registrados." else "Sin citas registradas.")

    }
}

/** Totals of the charges in records: charged, paid, pending (never below zero per charge) and overdue. */
@Composable
fun ClinicAgendaCardRecords(records: List<JSONObject>) {
    val total = records.fold(BigDecimal.ZERO) { sum, row -> sum.add(agendaTotal(row)) }
    // Each row's shortfall is clamped at zero. A charge of 100 with 120 paid adds 0, not -20.
    val pending = records.fold(BigDecimal.ZERO) { sum, row -> sum.add(agendaTotal(row).subtract(agendaPaid(row)).max(BigDecimal.ZERO)) }
    // A row whose due text fails to parse counts as not overdue.
    val overdue = records.count { row ->
        agendaPaid(row) < agendaTotal(row) && runCatching { LocalDateTime.parse(row.optString("due")).isBefore(LocalDateTime.now()) }.getOrDefault(false)
    }
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Resumen de cobros", fontWeight = FontWeight.Bold)
        // Abonado is total minus pending, so overpayment never raises it. With charges of 100 and
        // 50, paid 120 and 0, pending is 50 and Abonado shows 100.
        Text("Total: ${agendaAmount(total)} · Abonado: ${agendaAmount(total.subtract(pending))} · Pendiente: ${agendaAmount(pending)}")
        if (overdue > 0) Text("Vencidos: $overdue", color = Color(0xFFB3261E))
    }
}

/** Stores row in place of the entry with id editing (appended when new), as ClinicAgendaPanel's save does. */
fun update(prefs: SharedPreferences, key: String, status: MutableState<String>, rows: MutableState<JSONArray>, editing: String?, row: JSONObject) {
    // Outside a doctor session, only status changes and rows stay untouched.
    if (!CloudSession.isDoctor()) { status.value = "Ingresa con la cuenta del médico."; return }
    val next = JSONArray()
    // Keeps every row except the one whose id equals editing; with editing null all rows are kept.
    // The new row is then appended, so an edited row moves to the end.
    repeat(rows.value.length()) { index ->
        if (editing == null || rows.value.optJSONObject(index)?.optString("id") != editing) next.put(rows.value.get(index))
    }
    persistRows(prefs, key, rows, next.put(row))
}

/** Empties the form and leaves edit mode. */
fun reset(editing: MutableState<String?>, title: MutableState<String>, value: MutableState<String>, date: MutableState<LocalDate>, time: MutableState<LocalTime>) {
    // After a reset the date is today and the time 09:00.
    editing.value = null; title.value = ""; value.value = ""; date.value = LocalDate.now(); time.value = LocalTime.of(9, 0)
}
