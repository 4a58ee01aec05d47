package com.fenvidor.solucionesmedicas

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import java.time.LocalDate

/**
 * New-row form of ManagementPanel: name, detail, date, time and, for medication, the repetition.
 * Saving asks for the notification permission where Android requires it and saves either way.
 */
@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
fun ManagementForm(
    type: String, permission: ManagedActivityResultLauncher<String, Boolean>,
    first: String, onFirst: (String) -> Unit, second: String, onSecond: (String) -> Unit,
    date: String, onDate: (String) -> Unit, time: String, onTime: (String) -> Unit,
    frequency: String, onFrequency: (String) -> Unit, message: String, onMessage: (String) -> Unit,
    save: () -> Unit,
) {
    val context = LocalContext.current
    val (heading, firstLabel, secondLabel) = when (type) {
        "Medicación" -> Triple("Medicación y recordatorios", "Medicamento", "Dosis e indicaciones")
        "Pagos" -> Triple("Cobros", "Concepto", "Valor")
        "Citas" -> Triple("Citas", "Motivo", "Detalle")
        else -> Triple("Vacunas · Semaglutide / Tirzepatida", "Vacuna o medicamento", "Dosis, lote o indicaciones")
    }
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(heading, style = MaterialTheme.typography.titleLarge)
            OutlinedTextField(first, { onFirst(it.take(120)) }, label = { Text(firstLabel) }, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(second, { onSecond(it.take(500)) }, label = { Text(secondLabel) }, modifier = Modifier.fillMaxWidth())
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton({
                    val start = runCatching { LocalDate.parse(date) }.getOrDefault(LocalDate.now())
                    DatePickerDialog(context, { _, y, m, d -> onDate(LocalDate.of(y, m + 1, d).toString()) },
                        start.year, start.monthValue - 1, start.dayOfMonth).show()
                }) { Text("Fecha: $date") }
                OutlinedButton({
                    val parts = time.split(":")
                    TimePickerDialog(context, { _, h, m -> onTime("%02d:%02d".format(h, m)) },
                        parts[0].toIntOrNull() ?: 9, parts.getOrNull(1)?.toIntOrNull() ?: 0, true).show()
                }) { Text("Hora: $time") }
            }
            if (type == "Medicación") FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                reminderFrequencies.forEach { (value, label) ->
                    FilterChip(frequency == value, { onFrequency(value) }, label = { FrequencyChipLabel(label) })
                }
            }
            Button({
                if (first.isBlank()) { onMessage("Escribe el nombre antes de guardar."); return@Button }
                if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(context, POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    permission.launch(POST_NOTIFICATIONS)
                }
                save()
            }) { Text("Guardar y programar recordatorio") }
            if (message.isNotBlank()) Text(message)
        }
    }
}

@Composable
fun FrequencyChipLabel(label: String) = Text(label)

/** Label of the button that completes a row of the given type. */
@Composable
fun ManagementActionLabel(type: String) = Text(
    when (type) { "Pagos" -> "Marcar pagado"; "Citas" -> "Marcar realizada"; "Medicación" -> "Marcar tomado"; else -> "Marcar aplicado" }
)
