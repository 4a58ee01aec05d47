/*
 * Draws the main content of the signed-in app: a faint full-screen background image under a
 * centred column up to 1000dp wide, holding the header, the cloud session status, a retry prompt
 * while records load, and one section picked by the current screen name. The caller owns all the
 * state. This composable only reads it or writes it back from click callbacks, such as changing
 * the screen, picking a patient with a start tab, signing out or retrying the connection.
 */
package com.fenvidor.solucionesmedicas

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Every parameter except padding and context is hoisted state, so the changes made here show up
 * wherever the caller reads the same holders.
 */
@Composable
private fun CVAppContent(
	padding: PaddingValues,
	patients: SnapshotStateList<Patient>,
	context: Context,
	loaded: MutableState<Boolean>,
	connectionAttempt: MutableIntState,
	screen: MutableState<String>,
	initialTab: MutableIntState,
	selectedPatient: MutableState<Patient?>,
	professionalName: MutableState<String>,
	authenticated: MutableState<Boolean>
) {
	Box(Modifier.padding(padding).fillMaxSize()) {
		Image(painterResource(R.drawable.evolution_avatars), null, Modifier.fillMaxSize().alpha(.08f), contentScale = ContentScale.Crop)
		Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
			Column(Modifier.widthIn(max = 1000.dp).fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
				BrandHeader()
				Text(CloudSession.status, style = MaterialTheme.typography.bodySmall)
				if (!loaded.value) {
					Text("Cargando tus expedientes…")
					// Retry turns the network back on and increments connectionAttempt, recording
					// a new attempt in state the caller owns.
					TextButton({ CloudSession.db.enableNetwork(); connectionAttempt.intValue++ }) { Text("Reintentar") }
				}
				Spacer(Modifier.height(18.dp))

				// The screen string picks the section. "Pacientes" and "Portal del paciente" share
				// one patient list, and any name not listed goes to the generic picker in the else
				// branch.
				when (screen.value) {
					"Inicio" ->
						ReferenceDashboard { name: String -> screen.value = name }

					"Pacientes", "Portal del paciente" ->
						PatientsScreen(patients) { patient: Patient ->
							initialTab.intValue = 0
							selectedPatient.value = patient
						}

					"Agenda" ->
						ClinicOverview(patients) { patient: Patient ->
							selectedPatient.value = patient
							// Both writes run in the same click handler, so the next recomposition
							// sees the patient and tab 9 together.
							initialTab.intValue = 9
						}

					"Cuenta" -> AccountScreen(professionalName.value,
						{ CloudSession.signOut(context); authenticated.value = false },
						{ CloudSession.db.enableNetwork(); connectionAttempt.intValue++ })

					else -> {
						// The heading is the raw screen name, so any section without its own
						// screen still gets a title.
						Text(screen.value, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
						Text("Selecciona un paciente", color = MaterialTheme.colorScheme.onSurfaceVariant)

						Spacer(Modifier.height(12.dp))

						PatientsScreen(patients) { patient: Patient ->
							// Open the patient on the tab matching the current section
							val selectedIndex: Int =
								when (screen.value) {
									"Citas" -> 9
									"Medicación" -> 6
									"Evolución 3D" -> 1
									"ISAK" -> 2
									"Alimentación" -> 3
									"Pediatría" -> 4
									"Deportistas" -> 5
									"Pagos" -> 7
									"Vacunas",
									"Semaglutide / Tirzepatida" -> 8
									else -> 0
								}

							// For example, "Vacunas" gives 8, "ISAK" gives 2, and an unlisted
							// section gives 0.
							initialTab.intValue = selectedIndex
							selectedPatient.value = patient
						}
					}
				}
			}
		}
	}
}
