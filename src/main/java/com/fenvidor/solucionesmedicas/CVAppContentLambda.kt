/*
 * Picks what the app's root shows from shared Compose state: selectedPatient and screen choose a
 * full-screen patient view, and otherwise a Scaffold whose bar, FAB and body lambdas get the same
 * MutableState objects, so their writes make this invoke run again. Each patient view's close
 * callback clears selectedPatient, which brings back the Scaffold.
 */
package com.fenvidor.solucionesmedicas

import android.content.Context
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.Color

/**
 * Root content: the 3D evolution window or the patient record when a patient
 * is selected, otherwise the main Scaffold with bottom bar, FAB and the
 * per-screen body.
 */
internal class CVAppContentLambda(private val patients: SnapshotStateList<Patient>, private val selectedPatient: MutableState<Patient?>, private val screen: MutableState<String>, private val initialTab: MutableIntState, private val showNewPatient: MutableState<Boolean>, private val context: Context, private val loaded: MutableState<Boolean>, private val connectionAttempt: MutableIntState, private val professionalName: MutableState<String>, private val authenticated: MutableState<Boolean>) : @Composable (() -> Unit) {
    @Composable
    override fun invoke() {
        // The 3D check comes first, so with a patient selected and screen set to "Evolución 3D"
        // the evolution window wins. Any other screen value falls through to PatientRecord.
        if (selectedPatient.value != null && screen.value == "Evolución 3D") {
            // The !! rests on the null check in the condition just above, made in the same invoke.
            EvolutionWindow(selectedPatient.value!!, { selectedPatient.value = null })
        } else if (selectedPatient.value != null) {
            // Prefer the live entry from the list so edits show up in the record
            val liveRecord = patients.firstOrNull { it.id == selectedPatient.value!!.id }
                ?: selectedPatient.value!!
            // initialTab picks the tab the record opens on. Closing clears only the selection and
            // leaves screen as it was.
            PatientRecord(liveRecord, initialTab.intValue, { selectedPatient.value = null })
        } else {
            // Any screen name not listed, such as Inicio, gets the last background.
            val bgColor = when(screen.value) {
                "Agenda" -> Color(0xFFE3F3EE)
                "Pacientes" -> Color(0xFFF0E7FC)
                "Cuenta" -> Color(0xFFE0F1F9)
                else -> Color(0xFFE7F1FC)
            }
            // The bar and FAB get the screen state itself, so tapping them can switch screens. The
            // body gets the Scaffold's inner padding as it.
            Scaffold(
                bottomBar = { CVAppBottomBarLambda(screen)() },
                floatingActionButton = { CVAppFabLambda(screen, showNewPatient)() },
                containerColor = bgColor,
                content = { CVAppBodyLambda(patients, context, loaded, connectionAttempt, screen, initialTab, selectedPatient, professionalName, authenticated)(it) }
            )
        }
    }
}
