package com.fenvidor.solucionesmedicas

import android.content.Context
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Scaffold body of the shell: hands the Scaffold's padding and the shared states to [CVAppContent].
 */
internal class CVAppBodyLambda(private val patients: SnapshotStateList<Patient>, private val context: Context, private val loaded: MutableState<Boolean>, private val connectionAttempt: MutableIntState, private val screen: MutableState<String>, private val initialTab: MutableIntState, private val selectedPatient: MutableState<Patient?>, private val professionalName: MutableState<String>, private val authenticated: MutableState<Boolean>) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        CVAppContent(padding, patients, context, loaded, screen, connectionAttempt, initialTab, selectedPatient, professionalName, authenticated)()
    }
}
