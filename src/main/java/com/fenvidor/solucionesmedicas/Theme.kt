package com.fenvidor.solucionesmedicas

import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

/**
 * Paleta de colores clara de la aplicación.
 */
val cvColors = lightColorScheme(
    primary = Color(0xFF245F9E),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFDCEBFF),
    onPrimaryContainer = Color(0xFF163C65),
    secondary = Color(0xFF087F8C),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFD7F2F2),
    onSecondaryContainer = Color(0xFF14575F),
    tertiary = Color(0xFF7854A2),
    onTertiary = Color.White,
    background = Color(0xFFF1F6FB),
    onBackground = Color(0xFF20354C),
    surface = Color.White,
    onSurface = Color(0xFF20354C),
    surfaceVariant = Color(0xFFE7EFF7),
    onSurfaceVariant = Color(0xFF53677D),
    error = Color(0xFFB3261E),
    outline = Color(0xFF708398),
)
