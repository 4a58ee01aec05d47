/*
 * Holds a tile's title, subtitle, symbol text and Compose color.
 */
package com.fenvidor.solucionesmedicas

import androidx.compose.ui.graphics.Color

data class ModuleTile(val title: String, val subtitle: String, val symbol: String, val color: Color)
