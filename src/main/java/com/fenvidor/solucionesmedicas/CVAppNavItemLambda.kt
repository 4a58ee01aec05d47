package com.fenvidor.solucionesmedicas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Single bottom-bar nav item: an icon over a bold one-line label, drawn in
 * white when the item is the current screen and in the given tint otherwise.
 * Pacientes uses a drawable resource, Inicio and Agenda use the home and
 * calendar icons, and everything else the account icon.
 */
internal class CVAppNavItemLambda(private val item: String, private val tint: Color, private val screen: MutableState<String>) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Selection is exact string equality, so item labels must match the screen values, for
            // example "Pacientes".
            val isItemSelected = screen.value == item
            // The icon and label share one color. The tint is used only while the item is not
            // selected.
            val contentColor = if (isItemSelected) Color.White else tint
            if (item == "Pacientes") {
                Icon(painterResource(R.drawable.patients_icon), null, Modifier.size(24.dp), contentColor)
            } else {
                // Any label not listed here, "Cuenta" included, gets the account icon.
                val itemIcon = when (item) {
                    "Inicio" -> Icons.Default.Home
                    "Agenda" -> Icons.Default.DateRange
                    else -> Icons.Default.AccountCircle
                }
                // Both icon branches use 24dp, so the drawable and the vector icons line up. The
                // label below names the item, so the icon has no description.
                Icon(itemIcon, null, Modifier.size(24.dp), contentColor)
            }
            // One line keeps a long label from wrapping and making this item taller than the
            // others.
            Text(item, color = contentColor, fontWeight = FontWeight.Bold, maxLines = 1, style = MaterialTheme.typography.labelSmall)
        }
    }
}
