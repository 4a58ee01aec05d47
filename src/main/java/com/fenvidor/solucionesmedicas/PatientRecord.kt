package com.fenvidor.solucionesmedicas

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Tab titles of the record, in the order of the section map (tab index = position). */
val patientRecordTabs = listOf("Expediente", "Evolución", "ISAK", "Alimentación", "Pediatría", "Deportistas", "Medicación", "Pagos", "Vacunas", "Citas")

/** A patient's record for the doctor, opened on `initialTab`; back returns to the shell. */
@Composable
fun PatientRecord(patient: Patient, initialTab: Int, onBack: () -> Unit) {
    var tab by remember(patient.id, initialTab) { mutableIntStateOf(initialTab) }
    BackHandler(onBack = onBack)
    Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        TextButton(onClick = onBack) { Text("← Volver") }
        Text(patient.name, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text("${patient.age} años · Cédula ${patient.cedula}", color = MaterialTheme.colorScheme.onSurfaceVariant)
        ScrollableTabRow(selectedTabIndex = tab, edgePadding = 0.dp) {
            patientRecordTabs.forEachIndexed { index, title -> Tab(tab == index, { tab = index }, text = { Text(title) }) }
        }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            when (tab) {
                2 -> IsakPanel(patient.id)
                4 -> PediatricsPanel(patient.id)
                5 -> SportsPanel(patient.id)
                6 -> ManagementPanel(patient.id, "Medicación")
                7 -> ClinicAgendaPanel(patient.id, true)
                8 -> ManagementPanel(patient.id, "Vacunas")
                9 -> ClinicAgendaPanel(patient.id, false)
                else -> Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    when (tab) {
                        1 -> { AvatarEvolution(patient.id, showCurve = false); WeeklyWeightPanel(patient.id) }
                        3 -> MonthlyGuide(patient, true)
                        else -> { ClinicalProfileEditor(patient); ClinicalNotes(patient.id); LabsPanel(patient.id, true) }
                    }
                }
            }
        }
    }
}
