/*
 * Renders one agenda entry as a card, and the payments flag picks what it shows: charges get
 * totals, a payment status and the installment history, while appointments get their value and
 * done state. Each button builds its click handler inside remember, keyed on the shared
 * MutableState holders and the id, so the handler is rebuilt only when one of those keys changes.
 * The installment, edit and delete buttons only write form or dialog state (payId, editing,
 * deleteId). Completing an appointment instead passes a modified copy of the row to update and
 * cancels the WorkManager job named by the id.
 */
package com.fenvidor.solucionesmedicas

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.lazy.LazyListState
import androidx.work.WorkManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.math.BigDecimal
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime

/**
 * Every value the card reads or writes comes in through the constructor. In payment mode balance
 * is read with !!, so callers must pass a non-null balance whenever payments is true.
 */
class AgendaRowCardContent(
    private val row: JSONObject,
    private val payments: Boolean,
    private val total: BigDecimal,
    private val paid: BigDecimal,
    private val balance: BigDecimal?,
    private val canEdit: Boolean,
    private val payId: MutableState<String>,
    private val id: String,
    private val installment: MutableState<String>,
    private val paymentError: MutableState<String>,
    private val paymentDate: MutableState<LocalDate>,
    private val status: MutableState<String>,
    private val rows: MutableState<JSONArray>,
    private val prefs: SharedPreferences,
    private val key: String,
    private val context: Context,
    private val editing: MutableState<String>,
    private val title: MutableState<String>,
    private val value: MutableState<String>,
    private val date: MutableState<LocalDate>,
    private val time: MutableState<LocalTime>,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val deleteId: MutableState<String>,
) {
    /**
     * Lets an instance be called like a composable; the layout is built in its own Column padded
     * 16dp with 8dp between lines.
     */
    @Composable
    operator fun invoke(card: ColumnScope) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(row.optString("title"), style = MaterialTheme.typography.titleMedium)
            // The label follows the mode, for example payments true gives "Vencimiento: " followed
            // by the formatted due value.
            Text("${if (payments) "Vencimiento" else "Cita"}: ${agendaDate(row.optString("due"))}")
            if (payments) {
                Text("Total: ${agendaAmount(total)}")
                Text("Abonado: ${agendaAmount(paid)} · Saldo: ${agendaAmount(balance!!)}")
                // An unparseable or missing due value becomes null here, so the entry can never
                // count as overdue.
                val due = runCatching { LocalDateTime.parse(row.optString("due")) }.getOrNull()
                // Payment status: a balance of zero or below gives "Pagado"; a balance of 20 with
                // a due time already past gives "Pendiente · vencido"; otherwise it is
                // "Pendiente".
                Text(
                    if (balance <= BigDecimal.ZERO) "Pagado" else {
                        if (due?.isBefore(LocalDateTime.now()) == true) "Pendiente · vencido" else "Pendiente"
                    }
                )
                if (row.has("completedAt")) {
                    Text("Completado: ${agendaDate(row.optString("completedAt"))}")
                }
                // A row without an installments array gets an empty one, so no history lines are
                // drawn.
                val history = row.optJSONArray("installments") ?: JSONArray()
                repeat(history.length()) {
                    // Entries that are not JSON objects are skipped without stopping the loop.
                    val item = history.optJSONObject(it) ?: return@repeat
                    // A lone "$" before "${" stays literal, so an amount of 25 renders as "Abono
                    // $25 · " plus the date.
                    Text(
                        "Abono $${item.optString("amount")} · ${agendaDate(item.optString("date"))}",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // Only editable charges with a positive balance can take another installment.
                if (canEdit && balance > BigDecimal.ZERO) {
                    TextButton(
                        onClick = remember(payId, id, installment, paymentError, paymentDate) {
                            // Only opens the installment dialog by setting payId; it clears the
                            // amount and error and resets the date to today, and records nothing
                            // itself.
                            paymentSubmitAction(
                                id,
                                payId,
                                installment,
                                paymentError,
                                paymentDate
                            )
                        }
                    ) {
                        Text(
                            "Registrar abono"
                        )
                    }
                }
            } else {
                Text(row.optString("value"))
                // optBoolean yields false when "done" is absent, so such rows show as
                // "Programada".
                Text(if (row.optBoolean("done")) "Realizada" else "Programada")
                // Completing and editing are offered only for editable appointments that are not
                // done yet.
                if (canEdit && !row.optBoolean("done")) {
                    TextButton(
                        onClick = remember(
                            row,
                            status,
                            rows,
                            prefs,
                            key,
                            id,
                            context
                        ) {
                            // The handler copies the row through toString before setting done and
                            // a completedAt truncated to the minute, so the row object shown here
                            // is not changed. It passes that copy to update, then cancels unique
                            // work named by the id, which only matches a reminder enqueued under
                            // that same id.
                            completeAppointmentAction(
                                row,
                                id,
                                context,
                                prefs,
                                key,
                                status,
                                rows
                            )
                        }
                    ) { Text("Completar") }
                    TextButton(
                        onClick = remember(
                            editing,
                            id,
                            title,
                            row,
                            value,
                            this@Column,
                            date,
                            time,
                            status,
                            scope,
                            listState
                        ) {
                            // The handler copies title and value into the form and splits a
                            // parsable due into date and time, leaving both unchanged if parsing
                            // fails. It then scrolls the list to item 0 in scope, because
                            // animateScrollToItem suspends.
                            editAppointmentAction(
                                id,
                                row,
                                this@Column,
                                scope,
                                editing,
                                title,
                                value,
                                date,
                                time,
                                status,
                                listState
                            )
                        }
                    ) { Text("Editar") }
                }
            }
            // Deleting is offered in both modes when editable, but the handler only stores the id
            // in deleteId and removes nothing.
            if (canEdit) TextButton(
                onClick = remember(deleteId, id) {
                    deleteAppointmentAction(
                        id,
                        deleteId
                    )
                }
            ) { Text(if (payments) "Borrar pago" else "Borrar cita") }
        }
    }
}

/** Opens the installment dialog for the charge id with an empty amount dated today. */
fun paymentSubmitAction(id: String, payId: MutableState<String>, installment: MutableState<String>, paymentError: MutableState<String>, paymentDate: MutableState<LocalDate>): () -> Unit = {
    payId.value = id; installment.value = ""; paymentError.value = ""; paymentDate.value = LocalDate.now()
}

/** Marks the appointment id as done now and cancels its reminder. */
fun completeAppointmentAction(row: JSONObject, id: String, context: Context, prefs: SharedPreferences, key: String, status: MutableState<String>, rows: MutableState<JSONArray>): () -> Unit = {
    val done = JSONObject(row.toString()).put("done", true).put("completedAt", LocalDateTime.now().withSecond(0).withNano(0).toString())
    update(prefs, key, status, rows, id, done)
    WorkManager.getInstance(context).cancelUniqueWork(id)
    status.value = "Cita completada."
}

/** Loads the appointment into the form for editing and scrolls back to it. */
fun editAppointmentAction(id: String, row: JSONObject, card: ColumnScope, scope: CoroutineScope, editing: MutableState<String>, title: MutableState<String>, value: MutableState<String>, date: MutableState<LocalDate>, time: MutableState<LocalTime>, status: MutableState<String>, listState: LazyListState): () -> Unit = {
    editing.value = id; title.value = row.optString("title"); value.value = row.optString("value")
    runCatching { LocalDateTime.parse(row.optString("due")) }.getOrNull()?.let { date.value = it.toLocalDate(); time.value = it.toLocalTime() }
    status.value = "Editando: ${row.optString("title")}"
    scope.launch { listState.animateScrollToItem(0) }
}

/** Asks for confirmation before deleting the entry id. */
fun deleteAppointmentAction(id: String, deleteId: MutableState<String>): () -> Unit = { deleteId.value = id }
