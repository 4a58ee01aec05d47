package com.fenvidor.solucionesmedicas

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.math.BigDecimal
import java.time.LocalDateTime
import org.json.JSONArray
import org.json.JSONObject

/**
 * The clinic's agenda across patients: every patient's appointments ("<id>:Citas") and charges
 * ("<id>:Pagos") as ClinicAgendaPanel stores them, by date. A tap opens that patient.
 */
@Composable
fun ClinicOverview(patients: List<Patient>, openPatient: (Patient) -> Unit) {
    val prefs = LocalContext.current.getSharedPreferences(CLOUD_PREFS, Context.MODE_PRIVATE)
    // Read on every recomposition; a remote change bumps the revision and recomposes.
    CloudSession.revision
    fun records(type: String) = patients.flatMap { patient ->
        val array = runCatching { JSONArray(prefs.getString("${patient.id}:$type", "[]")) }.getOrDefault(JSONArray())
        List(array.length(), array::optJSONObject).filterNotNull().map { patient to it }
    }.sortedBy { it.second.optString("due") }
    val appointments = records("Citas")
    val charges = records("Pagos")
    val now = LocalDateTime.now()
    fun past(row: JSONObject) = runCatching { LocalDateTime.parse(row.optString("due")).isBefore(now) }.getOrDefault(false)
    LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            Text("Agenda de la clínica", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Text("Citas", style = MaterialTheme.typography.titleLarge)
            if (appointments.isEmpty()) Text("Sin citas registradas.")
        }
        items(appointments) { (patient, row) ->
            val done = row.optBoolean("done")
            OverviewCard(patient, row, openPatient, "Duración: ${row.optInt("value")} min",
                if (done) "Atendida" else if (past(row)) "Pendiente · vencida" else "Pendiente",
                if (done) Color(0xFF40D98C) else if (past(row)) Color(0xFFFF8A8A) else Color.Unspecified)
        }
        item {
            Text("Cobros", style = MaterialTheme.typography.titleLarge)
            if (charges.isEmpty()) Text("Sin cobros registrados.")
            else Card(Modifier.fillMaxWidth()) { ClinicAgendaCardRecords(charges.map { it.second }) }
        }
        items(charges) { (patient, row) ->
            val total = agendaTotal(row)
            val paid = agendaPaid(row)
            val pending = total.subtract(paid).max(BigDecimal.ZERO)
            val overdue = pending > BigDecimal.ZERO && past(row)
            OverviewCard(patient, row, openPatient,
                "Total: ${agendaAmount(total)} · Abonado: ${agendaAmount(paid)} · Saldo: ${agendaAmount(pending)}",
                when { paid >= total -> "Pagado"; paid > BigDecimal.ZERO -> "Abonado"; else -> "Pendiente" } + if (overdue) " · Vencido" else "",
                when { paid >= total -> Color(0xFF40D98C); overdue -> Color(0xFFFF8A8A); paid > BigDecimal.ZERO -> Color(0xFF89D3FF); else -> Color.Unspecified })
        }
    }
}

@Composable
private fun OverviewCard(patient: Patient, row: JSONObject, openPatient: (Patient) -> Unit, detail: String, state: String, color: Color) {
    Card(onClick = { openPatient(patient) }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp)) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(patient.name, fontWeight = FontWeight.Bold)
            Text(agendaDate(row.optString("due")) + "  " + row.optString("title"))
            Text(detail)
            Text(state, color = color)
        }
    }
}
