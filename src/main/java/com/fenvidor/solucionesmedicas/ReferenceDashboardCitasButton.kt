/*
 * Returns a lazy-list item lambda drawing one full-width Citas button whose click sends "Citas" to
 * onOpen.
 */
package com.fenvidor.solucionesmedicas

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal fun referenceDashboardCitasButton(
    onOpen: (String) -> Unit,
): @Composable LazyItemScope.() -> Unit = {
    Button(
        onClick = { onOpen("Citas") },
        modifier = Modifier.fillMaxWidth(),
    ) {
        // The label is kept identical to the key sent to onOpen.
        Text("Citas")
    }
}
