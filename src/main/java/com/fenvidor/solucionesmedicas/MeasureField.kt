/*
 * Pairs a measurement key and label with a Double max value.
 */
package com.fenvidor.solucionesmedicas

data class MeasureField(val key: String, val label: String, val max: Double)
