/*
 * Draws one stored reminder row as a Compose column and offers the actions that change it: mark as
 * done, log a medication dose, record a partial payment, stop a recurring reminder, or delete.
 * Each change parses the text of rows.value into a fresh JSONArray, edits the entry at index, and
 * passes the new array to persistRows, which saves it and replaces the state so the list
 * recomposes. Completing, stopping or deleting a row also cancels the WorkManager unique work
 * named by the row id.
 */
package com.fenvidor.solucionesmedicas

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.work.WorkManager
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

/**
 * The row is used for display, while updates go to rows.value at index, so index must point at
 * this same row. Type selects the behaviour: "Medicación", "Pagos", "Citas", or anything else.
 */
class ManagementRowContent(
    private val row: JSONObject,
    private val type: String,
    private val frequencyEditId: MutableState<String?>,
    private val editedFrequency: MutableState<String>,
    private val rows: MutableState<JSONArray>,
    private val index: Int,
    private val preferences: SharedPreferences,
    private val key: String,
    private val error: MutableState<String>,
    private val context: Context
){
    @Composable
    fun ColumnScope.Content(){
        Column(Modifier.padding(16.dp)) {
            Text(row.getString("title"))
            Text(row.getString("detail"))
            // The due value is an ISO LocalDateTime string, so a value such as yyyy-MM-ddTHH:mm is
            // shown as yyyy-MM-dd HH:mm.
            Text(row.getString("due").replace('T', ' '))
            val rowFrequency=row.optString("frequency", "once")
            if (type=="Medicación"){
                Text("Recordatorio: ${reminderFrequencyLabel(rowFrequency)}")
                if (rowFrequency != "once" && !row.optBoolean("done")) {
                    // If due cannot be parsed, anchor is null and the next reminder line is left
                    // out instead of crashing.
                    val anchor = runCatching { LocalDateTime.parse(row.optString("due")) }.getOrNull()
                    val next = anchor?.let { nextReminder(it, rowFrequency, LocalDateTime.now()) }
                    next?.let { Text("Próximo aviso: ${it.format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"))}") }
                    val applications = row.optJSONArray("applications")
                    // Each dose adds an ISO timestamp to applications, so the last element is the
                    // most recent dose.
                    if (applications != null && applications.length() > 0) Text("Dosis realizadas: ${applications.length()} · última: ${applications.optString(applications.length() - 1).replace('T', ' ')}")
                }
                if(!row.optBoolean("done"))
                    // This button only sets the shared editor states; it does not write anything.
                    TextButton(onClick={
                        // opens the frequency editor for this row
                        frequencyEditId.value=row.getString("id")
                        editedFrequency.value=rowFrequency
                    }){Text("Cambiar frecuencia")}
            }
            // The stopped check comes first because stopping also sets done, which would otherwise
            // show "Aplicado".
            Text(when{row.optBoolean("stopped")->"Recordatorios finalizados"
                row.getBoolean("done")->when(type){"Pagos"->"Pagado";"Citas"->"Realizada";else->"Aplicado"}
                type=="Medicación"&&rowFrequency!="once"->"Recordatorio activo"
                else->"Pendiente"})
            if(!row.getBoolean("done"))
                TextButton(onClick={
                    val items=JSONArray(rows.value.toString())
                    val currentRow=items.getJSONObject(index)
                    if (type=="Medicación"&&rowFrequency!="once"){
                        // recurring medication: log the dose and keep the reminder running
                        val applications=currentRow.optJSONArray("applications")?:JSONArray()
                        // A recurring medication is never marked done here; each tap only adds one
                        // more timestamp.
                        applications.put(LocalDateTime.now().toString())
                        currentRow.put("applications",applications)
                        persistRows(preferences,key,rows,items)
                        error.value="Dosis registrada. El recordatorio ${reminderFrequencyLabel(rowFrequency).lowercase()} sigue activo."
                    } else {
                        currentRow.put("done",true).put("completedAt",LocalDateTime.now().toString())
                        // The whole amount counts as paid: detail "12,50" becomes 12.5, and text
                        // that cannot be parsed counts as 0.0.
                        if (type=="Pagos") items.getJSONObject(index).put("paid",row.getString("detail").replace(',','.').toDoubleOrNull()?:0.0)
                        persistRows(preferences,key,rows,items)
                        WorkManager.getInstance(context).cancelUniqueWork(row.getString("id"))
                    }
                }){ManagementActionLabel(type)}
            if(type=="Pagos"&&!row.getBoolean("done")){
                val rowId=row.getString("id")
                // Keyed by rowId, so the typed amount does not carry over to a different row shown
                // in this slot.
                var amount by remember(rowId){mutableStateOf("")}
                val total=row.getString("detail").replace(',','.').toDoubleOrNull()?:0.0
                val paid=row.optDouble("paid",0.0)
                // With total 100 and paid 40, this shows Abonado $40.00 · Pendiente $60.00. The
                // floor at zero keeps overpaid rows from showing a negative balance.
                Text("Abonado: $" + "%.2f".format(paid) + " · Pendiente: $" + "%.2f".format((total-paid).coerceAtLeast(0.0)))
                OutlinedTextField(amount, { amount = it }, label = { Text("Abono") })
                TextButton(onClick={
                    val payment=amount.replace(',','.').toDoubleOrNull()
                    // small tolerance for floating-point rounding of the remaining balance
                    if(payment==null||payment.isInfinite()||payment.isNaN()||payment<=0.0||payment>total-paid+0.000001){
                        error.value="El abono debe ser positivo y no superar el saldo."
                    } else {
                        val items=JSONArray(rows.value.toString())
                        val payRow=items.getJSONObject(index)
                        val now=LocalDateTime.now().toString()
                        val installments=payRow.optJSONArray("installments") ?: JSONArray()
                        installments.put(JSONObject().put("amount",payment).put("date",now))
                        payRow.put("installments",installments).put("paid",paid+payment)
                        // With total 100, paid 40 and a payment of 60, the remainder is 0, so the
                        // row is completed and its reminder work is cancelled.
                        if(total-paid-payment<0.000001) payRow.put("done",true).put("completedAt",now).also{WorkManager.getInstance(context).cancelUniqueWork(row.getString("id"))}
                        persistRows(preferences,key,rows,items)
                        amount=""; error.value="Abono registrado."
                    }
                }){Text("Registrar abono")}
            }
            if(type=="Medicación"&&rowFrequency!="once"){
                // Stopping sets both done and stopped, so the row stays in the list with its doses
                // and reads as finished.
                if(!row.optBoolean("done")) TextButton(onClick={
                    val items=JSONArray(rows.value.toString())
                    items.getJSONObject(index).put("done",true).put("stopped",true)
                    persistRows(preferences,key,rows,items)
                    WorkManager.getInstance(context).cancelUniqueWork(row.getString("id"))
                    error.value="Recordatorios finalizados. Se conserva el registro."
                }){Text("Finalizar recordatorio")}
            }
            // The new array is rebuilt without the entry at index. The reminder work is cancelled
            // by the id of the displayed row, which assumes index and row refer to the same entry.
            TextButton(onClick={
                val items=JSONArray()
                for(i in 0 until rows.value.length()) if(i!=index) items.put(rows.value.getJSONObject(i))
                persistRows(preferences,key,rows,items)
                WorkManager.getInstance(context).cancelUniqueWork(row.getString("id"))
            }){Text("Eliminar")}
        }
    }
}

/** Stores the rows under key and shows them: the preferences are written before the state changes. */
fun persistRows(preferences: SharedPreferences, key: String, rows: MutableState<JSONArray>, items: JSONArray) {
    // apply() saves in the background, so the state update does not wait for the disk write to
    // finish.
    preferences.edit().putString(key, items.toString()).apply()
    rows.value = items
}
