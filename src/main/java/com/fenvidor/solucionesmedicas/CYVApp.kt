package com.fenvidor.solucionesmedicas

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/**
 * Root of the app: the login until a doctor or a patient is signed in and unlocked, then the doctor's
 * shell (with the live patient list and the two-way sync of tracking data) or the patient's portal.
 */
@Composable
fun CYVApp() {
    val context = LocalContext.current
    val unlocked = SessionLock.unlockedState
    MaterialTheme(colorScheme = cvColors) {
        Surface(Modifier.fillMaxSize().safeDrawingPadding(), color = MaterialTheme.colorScheme.background) {
            val patientId = SessionLock.patientState.value
            when {
                !unlocked.value -> RoleLogin(
                    onDoctor = { SessionLock.patientState.value = null; CloudSession.status = "Conectando con Firebase…"; SessionLock.setUnlocked(true) },
                    onPatient = { SessionLock.patientState.value = CloudSession.patientId; SessionLock.setUnlocked(true) }
                )
                patientId != null -> PatientSession(context, patientId)
                else -> DoctorShell(context, unlocked)
            }
        }
    }
}

@Composable
private fun DoctorShell(context: Context, authenticated: MutableState<Boolean>) {
    val patients = remember { mutableStateListOf<Patient>() }
    val selectedPatient = remember { mutableStateOf<Patient?>(null) }
    val screen = remember { mutableStateOf("Inicio") }
    val initialTab = remember { mutableIntStateOf(0) }
    val showNewPatient = remember { mutableStateOf(false) }
    val loaded = remember { mutableStateOf(false) }
    val connectionAttempt = remember { mutableIntStateOf(0) }
    val professionalName = remember { mutableStateOf(CloudSession.doctorName) }
    // Local edits of `<id>:<field>` go up while the shell is shown.
    DisposableEffect(Unit) {
        val listener = CloudSession.track(context)
        onDispose { context.getSharedPreferences(CLOUD_PREFS, Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(listener) }
    }
    // The live patient list; each remote `tracking` map is applied to the local keys.
    DisposableEffect(CloudSession.doctorUid, connectionAttempt.intValue) {
        val registration = CloudSession.records().addSnapshotListener { snapshot, error ->
            if (error != null || snapshot == null) {
                CloudSession.status = "No se pudieron cargar los expedientes: ${error?.localizedMessage}"
                return@addSnapshotListener
            }
            val documents = snapshot.documents
            documents.forEach { CloudSession.applyTracking(context, it.id, it.data ?: emptyMap()) }
            patients.clear()
            patients.addAll(documents.map { CloudSession.decode(it.id, it.data ?: emptyMap()) }.sortedBy { it.name.lowercase() })
            loaded.value = true
            CloudSession.status = "Sincronizado con la nube"
        }
        androidListenerDisposable(registration)
    }
    CVAppContentLambda(patients, selectedPatient, screen, initialTab, showNewPatient, context, loaded, connectionAttempt, professionalName, authenticated)()
    if (showNewPatient.value) NewPatientForm(context) { showNewPatient.value = false }
}

/** The patient's own record, read from their doctor's patients and kept in step with it. */
@Composable
private fun PatientSession(context: Context, patientId: String) {
    var patient by remember(patientId) { mutableStateOf<Patient?>(null) }
    DisposableEffect(patientId) {
        val registration = CloudSession.records().document(patientId).addSnapshotListener { snapshot, _ ->
            val data = snapshot?.data ?: return@addSnapshotListener
            CloudSession.applyTracking(context, patientId, data)
            patient = CloudSession.decode(patientId, data)
        }
        androidListenerDisposable(registration)
    }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            BrandHeader()
            OutlinedButton({ CloudSession.signOut(context); SessionLock.patientState.value = null; SessionLock.setUnlocked(false) }) { Text("Cerrar sesión") }
        }
        patient?.let { PatientPortal(it) } ?: Text("Cargando tu expediente…")
    }
}

/** "Nueva historia clínica": creates the record and the patient's own access in one step. */
@Composable
private fun NewPatientForm(context: Context, close: () -> Unit) {
    var name by remember { mutableStateOf("") }
    var age by remember { mutableStateOf("") }
    var cedula by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var status by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = { if (!busy) close() },
        title = { Text(stringResource(R.string.new_clinical_history)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(name, { name = it.take(120) }, label = { Text("Nombre completo") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(age, { age = it.filter(Char::isDigit).take(3) }, label = { Text("Edad") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), modifier = Modifier.fillMaxWidth())
                // The patient signs in with these 10 digits and the provisional password.
                OutlinedTextField(cedula, { cedula = it.filter(Char::isDigit).take(10) }, label = { Text("Cédula") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), modifier = Modifier.fillMaxWidth())
                OutlinedTextField(password, { password = it }, label = { Text("Contraseña provisional") }, singleLine = true, visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth())
                if (status.isNotBlank()) Text(status, color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = {
            TextButton(enabled = !busy, onClick = {
                val years = age.toIntOrNull()
                status = when {
                    name.isBlank() -> "Escribe el nombre del paciente."
                    years == null || years > 120 -> "Escribe una edad válida."
                    cedula.length != 10 -> "La cédula debe tener 10 dígitos."
                    password.length < 6 -> "La contraseña provisional debe tener al menos 6 caracteres."
                    else -> ""
                }
                if (status.isNotEmpty() || years == null) return@TextButton
                busy = true
                CloudSession.createPatient(context, name.trim(), years, cedula, password) { error ->
                    busy = false
                    if (error == null) { name = ""; age = ""; cedula = ""; password = ""; close() } else status = error
                }
            }) { Text(if (busy) "Guardando…" else "Guardar") }
        },
        dismissButton = { TextButton(enabled = !busy, onClick = close) { Text("Cancelar") } }
    )
}
