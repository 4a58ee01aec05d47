/*
 * Returns a lazy-list item lambda drawing a row of two outlined buttons, Evolución 3D and
 * Medicación, each reporting its own label through onOpen. The lambda captures only onOpen and
 * keeps no state of its own.
 */
package com.fenvidor.solucionesmedicas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal fun referenceDashboardOutlinedRow(
    onOpen: (String) -> Unit,
): @Composable LazyItemScope.() -> Unit = {
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Weight 1 on both buttons splits the width left after the 10 dp gap equally.
        OutlinedButton(
            onClick = { onOpen("Evoluci\u00f3n 3D") },
            modifier = Modifier.weight(1.0f),
        ) {
            Text("Evoluci\u00f3n 3D")
        }

        // The key sent here matches the Text label below, as with the first button.
        OutlinedButton(
            onClick = { onOpen("Medicaci\u00f3n") },
            modifier = Modifier.weight(1.0f),
        ) {
            Text("Medicaci\u00f3n")
        }
    }
}
