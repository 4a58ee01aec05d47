/*
 * Compose pieces of the signed-in shell: a brand header, the text of a dashboard tile, the
 * doctor's patient list and the account page. Each screen takes its data and callbacks as
 * parameters, so the caller decides what selecting a patient, signing out and reconnecting do. The
 * account page also reads the cloud session and the biometric setting itself. It keeps the
 * biometric result message in remembered state, so that message lasts only while the page stays
 * composed.
 */
package com.fenvidor.solucionesmedicas

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity

@Composable
fun BrandHeader() {
    // Logo first, then a two-line wordmark, with 10 dp between them and both centred vertically.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Image(painterResource(R.drawable.cv_logo), "Logo C & V", Modifier.size(40.dp))
        Column {
            Text("C & V", color = Color(0xFF245F9E), fontWeight = FontWeight.Black, fontSize = 22.sp)
            Text("SOLUCIONES MÉDICAS", color = Color(0xFF245F9E), fontWeight = FontWeight.Bold, fontSize = 12.sp)
        }
    }
}

/** Text of a dashboard tile, drawn on the tile's own colour. */
@Composable
internal fun ReferenceDashboardTileContent(tile: ModuleTile) {
    // None of these texts sets a colour, so they take the content colour the tile's container
    // provides.
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(tile.symbol, fontWeight = FontWeight.Bold, fontSize = 28.sp)
        Text(tile.title, fontWeight = FontWeight.Bold, fontSize = 17.sp)
        Text(tile.subtitle, fontSize = 14.sp)
    }
}

/** The doctor's patients, as the Firestore listener delivers them; a tap opens one. */
@Composable
fun PatientsScreen(patients: List<Patient>, selectPatient: (Patient) -> Unit) {
    // An empty list shows a hint and returns early, so no LazyColumn is composed.
    if (patients.isEmpty()) {
        Text("Aún no hay pacientes. Crea uno con «Nueva historia clínica» en Pacientes.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        return
    }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Rows are keyed by patient id, so a row keeps its state when the listener reorders or
        // updates the list; two patients with the same id would make LazyColumn throw.
        items(patients, key = { it.id }) { patient ->
            Card(onClick = { selectPatient(patient) }, Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(patient.name, fontWeight = FontWeight.Bold, fontSize = 18.sp)
                    // Age and cédula are shown as the patient holds them, with no formatting.
                    Text("${patient.age} años · Cédula ${patient.cedula}", color = Color(0xFF475569))
                    Text("Último control: ${patient.lastControl}", color = Color(0xFF64748B), fontSize = 14.sp)
                }
            }
        }
    }
}

/** The doctor's account: code for patients, biometric sign-in, password, sharing and reconnection. */
@Composable
fun AccountScreen(name: String, signOut: () -> Unit, reconnect: () -> Unit) {
    val context = LocalContext.current
    // Message from the last biometric attempt; while it is blank, no message line is shown.
    var biometricStatus by remember { mutableStateOf("") }
    // Read once when the page enters composition and read again only after the prompt returns, so
    // a change made elsewhere shows on the next visit.
    var biometricEnabled by remember { mutableStateOf(BiometricAccess.enabled(context)) }
    Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Cuenta", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text(name, fontWeight = FontWeight.Bold, fontSize = 18.sp)
        CloudSession.auth.currentUser?.email?.let { Text(it, color = Color(0xFF475569)) }
        // Patients of this doctor sign in with their cédula and this code.
        Text("Código del médico para tus pacientes: ${CloudSession.doctorUid.orEmpty()}", color = Color(0xFF334155))
        if (biometricEnabled) Text("Ingreso con huella activo en este dispositivo.")
        else if (BiometricAccess.available(context)) Button({
            // The cast means the page must be hosted by a FragmentActivity, or the tap throws; the
            // callback receives an error message, or null, which is shown as activated.
            BiometricAccess.prompt(context as FragmentActivity, true) { error ->
                biometricEnabled = BiometricAccess.enabled(context)
                biometricStatus = error ?: "Ingreso con huella activado."
            }
        }) { Text("Activar ingreso con huella") }
        if (biometricStatus.isNotBlank()) Text(biometricStatus)
        ChangePassword()
        ShareApplicationButton()
        OutlinedButton(reconnect) { Text("Reconectar con la nube") }
        // Cloud status text, read when the page composes, in a small style under the reconnect
        // button.
        Text(CloudSession.status, style = MaterialTheme.typography.bodySmall)
        Button(signOut) { Text("Cerrar sesión") }
    }
}
