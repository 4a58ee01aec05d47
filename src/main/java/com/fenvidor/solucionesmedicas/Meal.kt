/*
 * Holds one meal entry: its time, name and equivalents, all as text.
 */
package com.fenvidor.solucionesmedicas

data class Meal(
    val time: String,
    val name: String,
    val equivalents: String
)
