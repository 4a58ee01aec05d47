/*
 * Draws the app's main content area and picks its body from the string in `screen`: a dashboard,
 * patient lists, an agenda, an account view, or a generic section list. The class owns no state of
 * its own. Every constructor value except `padding`, `patients` and `context` is a state holder
 * created elsewhere, and user actions write into them (`screen`, `selectedPatient`, `initialTab`,
 * `connectionAttempt`, `authenticated`) instead of navigating directly. Each patient pick sets
 * both the patient and the tab index it should open on. Retry actions re-enable the `CloudSession`
 * database network and then bump `connectionAttempt` so whatever observes that counter can reload.
 */
package com.fenvidor.solucionesmedicas

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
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
 * Holds references to caller-owned state, so any write made here is seen by the composables and
 * code that created those holders. `patients` is a snapshot list, so changes to it recompose the
 * lists that receive it.
 */
class CVAppContent(private val padding: PaddingValues, private val patients: SnapshotStateList<Patient>,
                   private val context: Context, private val loaded: MutableState<Boolean>, private val screen: MutableState<String>,
                   private val connectionAttempt: MutableIntState, private val initialTab: MutableIntState,
                   private val selectedPatient: MutableState<Patient?>, private val professionalName: MutableState<String>,
                   private val authenticated: MutableState<Boolean>) {

    /**
     * Being an `operator fun invoke`, an instance can be called like a function inside
     * composition. It reads `loaded.value` and `screen.value`, so a change to either recomposes
     * this content.
     */
    @Composable
     operator fun invoke() {
        // The outer box applies the caller's `padding` first, so the background image and the
        // content both stay inside that inset.
        Box(
                        modifier = Modifier.padding(padding).fillMaxSize(),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // Decorative backdrop drawn at 8% opacity and cropped to fill the whole
                        // box. With a null description, accessibility services skip it.
                        Image(
                            painterResource(R.drawable.evolution_avatars),
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize().alpha(0.08f),
                            contentScale = ContentScale.Crop
                        )
                        Column(
                            modifier = Modifier.fillMaxSize(),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // Content width is capped at 1000dp and centred by the outer column.
                            // On narrower screens it fills the available width, minus 20dp
                            // padding.
                            Column(
                                modifier = Modifier
                                    .widthIn(max = 1000.dp)
                                    .fillMaxWidth()
                                    .padding(20.dp),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start
                            ) {
                                BrandHeader()
                                // Session status is shown on every screen, whether or not loading
                                // has finished.
                                Text(
                                    CloudSession.status,
                                    style = MaterialTheme.typography.bodySmall
                                )
                                // While `loaded` is false, a loading message and a retry button
                                // sit above the selected screen; they do not replace it.
                                if (!loaded.value) {
                                    Text("Cargando tus expedientes…")
                                    // Retry re-enables the database network before incrementing
                                    // `connectionAttempt`. The counter is the only signal that a
                                    // new attempt was requested.
                                    TextButton(
                                        onClick = {
                                            CloudSession.db.enableNetwork()

                                            connectionAttempt.intValue++
                                        },
                                        content = { Text("Reintentar") }
                                    )
                                }
                                Spacer(modifier = Modifier.height(18.dp))
                                // Dispatch is by exact string match, so any name not listed here,
                                // including a misspelt one, falls to the generic `else` section.
                                when (screen.value) {
                                    "Inicio" -> ReferenceDashboard { selectedTab: String ->
                                        screen.value = selectedTab
                                    }
                                    "Pacientes" -> {
                                        // Opens the chosen patient on tab 0.
                                        PatientsScreen(
                                            patients
                                        ) { patient: Patient ->
                                            initialTab.intValue = 0
                                            selectedPatient.value = patient
                                        }
                                    }

                                    "Portal del paciente" -> {
                                        // Shows the same list and also opens on tab 0; only the
                                        // order of the two writes differs from the "Pacientes"
                                        // branch.
                                        PatientsScreen(
                                            patients
                                        ) { patient: Patient ->
                                            selectedPatient.value = patient
                                            initialTab.intValue = 0
                                        }
                                    }

                                    "Agenda" -> ClinicOverview(
                                        patients,
                                        openPatient = { patient: Patient ->
                                            selectedPatient.value = patient
                                            initialTab.intValue = 9
                                        })

                                    "Cuenta" -> AccountScreen(
                                        professionalName.value,
                                        signOut = {
                                            CloudSession.signOut(context)
                                            authenticated.value = false
                                        }
                                    ) {
                                        // This trailing lambda is `AccountScreen`'s final
                                        // parameter and repeats the loading-screen retry: network
                                        // first, then the counter bump.
                                        CloudSession.db.enableNetwork()

                                        connectionAttempt.intValue++
                                    }

                                    else -> {
                                        // The heading is the raw `screen.value`, so the section
                                        // name shown is exactly the key that selected this branch.
                                        Text(
                                            screen.value,
                                            style = MaterialTheme.typography.headlineSmall,
                                            fontWeight = FontWeight.Bold
                                        )
                                        Text(
                                            "Selecciona un paciente",
                                            color = MaterialTheme.colorScheme.onSurfaceVariant
                                        )
                                        Spacer(modifier = Modifier.height(12.dp))
                                        // Maps the current section to a tab index at click time.
                                        // For example, with `screen` set to "Vacunas" the index is
                                        // 8, the same as "Semaglutide / Tirzepatida". "Citas"
                                        // gives 9, matching the Agenda branch. Unlisted names give
                                        // 0.
                                        PatientsScreen(
                                            patients,
                                            selectPatient = { patient: Patient ->
                                                // Open the patient on the tab matching the current section
                                                initialTab.intValue = when (screen.value) {
                                                    "Evolución 3D" -> 1
                                                    "ISAK" -> 2
                                                    "Alimentación" -> 3
                                                    "Pediatría" -> 4
                                                    "Deportistas" -> 5
                                                    "Medicación" -> 6
                                                    "Pagos" -> 7
                                                    "Semaglutide / Tirzepatida", "Vacunas" -> 8
                                                    "Citas" -> 9
                                                    else -> 0
                                                }
                                                selectedPatient.value = patient
                                            }
                                        )
                                    }
                                }
                            }
                        }
                    }
    }
}
