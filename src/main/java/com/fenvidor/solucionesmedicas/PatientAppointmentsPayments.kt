/*
 * Shows one patient's appointments and payments inside a single card, reading both lists from
 * shared preferences as JSON arrays. Appointments are listed in order of their due text. Payments
 * are first summed into paid and pending totals, then listed one by one. Nothing is written back.
 */
package com.fenvidor.solucionesmedicas

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun PatientAppointmentsPayments(patient:String){
    val prefs=LocalContext.current.getSharedPreferences(CLOUD_PREFS,Context.MODE_PRIVATE)
    // Each list is stored under the patient, a colon and the type, for example "p1:Pagos"; a
    // missing key falls back to "[]", which gives an empty list.
    fun records(type:String)=JSONArray(prefs.getString("$patient:$type","[]")).let{a->(0 until a.length()).map{a.getJSONObject(it)}}
    // The due strings are compared as text, so the order is chronological only when dates are
    // written in a form that sorts that way.
    val payments=records("Pagos");val appointments=records("Citas").sortedBy{it.getString("due")}
    // A decimal comma is accepted, so "12,50" reads as 12.5; text that still isn't a number counts
    // as 0.0.
    fun total(p:JSONObject)=p.getString("value").replace(',','.').toDoubleOrNull()?:0.0
    // A record marked done counts as fully paid at its total; otherwise the stored "paid" amount
    // is used, or 0.0 when it is absent.
    fun paid(p:JSONObject)= if(p.optBoolean("done")) total(p) else p.optDouble("paid",0.0)
    Card(shape=RoundedCornerShape(22.dp),colors=CardDefaults.cardColors(containerColor=Color(0xFFFFEFD6))){
        Column(Modifier.fillMaxWidth().padding(20.dp),verticalArrangement=Arrangement.spacedBy(10.dp)){
            Text("4 · Citas y pagos",style=MaterialTheme.typography.titleLarge,fontWeight=FontWeight.Bold,color=Color(0xFF8A5513))
            Text("Próximas citas",fontWeight=FontWeight.Bold)
            if(appointments.isEmpty())Text("No hay citas registradas.")
            appointments.forEach{a->Surface(shape=RoundedCornerShape(12.dp),color=Color.White){Column(Modifier.fillMaxWidth().padding(10.dp)){Text("Próxima cita",fontWeight=FontWeight.Bold);Text(a.getString("title").ifBlank{"Cita"});Text("Fecha/hora: ${a.getString("due")}")}}}
            HorizontalDivider()
            Text("Resumen de pagos",fontWeight=FontWeight.Bold)
            // Pending is clamped at zero per record, so an overpayment doesn't lower the others:
            // totals 100 and 50 with 120 and 20 paid give 140 paid and 30 pending.
            val abonado=payments.sumOf{paid(it)}; val pendiente=payments.sumOf{(total(it)-paid(it)).coerceAtLeast(0.0)}
            Text("Abonado: $${"%.2f".format(abonado)}",color=Color(0xFF17634E),fontWeight=FontWeight.Bold)
            Text("Pendiente: $${"%.2f".format(pendiente)}",color=Color(0xFF974531),fontWeight=FontWeight.Bold)
            if(payments.isEmpty())Text("No hay pagos registrados.")
            // The total appears both on the button and after "Pagar", with the paid part between;
            // "%.2f" formats with the device's default locale.
            payments.forEach{p->Surface(shape=RoundedCornerShape(12.dp),color=Color.White){val t=total(p); val a=paid(p); Column(Modifier.fillMaxWidth().padding(10.dp),verticalArrangement=Arrangement.spacedBy(5.dp)){Row(horizontalArrangement=Arrangement.spacedBy(8.dp),verticalAlignment=Alignment.CenterVertically){Text(p.getString("title").ifBlank{"Pago"},Modifier.weight(1f),fontWeight=FontWeight.Bold);Button(onClick={},colors=ButtonDefaults.buttonColors(containerColor=Color(0xFFF54E71))){Text("$${"%.2f".format(t)}")}};Text("$${"%.2f".format(a)} pagado",color=Color(0xFF6B91B4));Text("Pagar: $${"%.2f".format(t)}",color=Color(0xFF6B91B4));Text("Próximo: ${p.getString("due")}",color=Color(0xFFF54E71),fontWeight=FontWeight.Bold)}}}
            Text("Los avisos de Android requieren permiso de notificaciones. Las citas y pagos se consultan aquí; no hay notificaciones remotas automáticas.",style=MaterialTheme.typography.bodySmall)
        }
    }
}
