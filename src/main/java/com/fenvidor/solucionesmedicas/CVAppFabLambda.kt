/*
 * Shows an add button for a new clinical history, but only on the Pacientes screen. A tap sets the
 * shared showNewPatient flag to true, and nothing here sets it back to false.
 */
package com.fenvidor.solucionesmedicas

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

/**
 * Floating action button shown only on the Pacientes screen; it opens the
 * new-patient form.
 */
internal class CVAppFabLambda(private val screen: MutableState<String>, private val showNewPatient: MutableState<Boolean>) : @Composable (() -> Unit) {
    @Composable
    override fun invoke() {
        // The name must match exactly, including case. On any other screen invoke emits nothing,
        // so the Scaffold shows no FAB.
        if (screen.value == "Pacientes") {
            ExtendedFloatingActionButton(
                onClick = { showNewPatient.value = true },
                containerColor = MaterialTheme.colorScheme.primary,
                contentColor = Color.White
            ) {
                // Passes a null content description because the text label beside the icon already
                // names the action.
                Icon(Icons.Default.Add, null)
                // The label comes from string resources, so it follows the device locale, while
                // the screen check above compares a fixed literal.
                Text(
                    stringResource(R.string.new_clinical_history),
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
