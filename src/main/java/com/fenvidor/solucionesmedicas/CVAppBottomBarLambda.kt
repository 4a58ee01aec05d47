package com.fenvidor.solucionesmedicas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Bottom bar of the shell: one card per screen, filled with the item's tint while it is the current
 * screen; a tap switches `screen`.
 */
internal class CVAppBottomBarLambda(private val screen: MutableState<String>) {
    @Composable
    operator fun invoke() {
        Surface(color = Color.White, shadowElevation = 6.dp) {
            Row(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf("Inicio" to Color(0xFF245F9E), "Pacientes" to Color(0xFF8250C9), "Agenda" to Color(0xFF087F8C), "Cuenta" to Color(0xFF268BE0)).forEach { (item, tint) ->
                    Card(
                        onClick = { screen.value = item },
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(16.dp),
                        colors = CardDefaults.cardColors(containerColor = if (screen.value == item) tint else Color.White)
                    ) { CVAppNavItemLambda(item, tint, screen)(this) }
                }
            }
        }
    }
}
