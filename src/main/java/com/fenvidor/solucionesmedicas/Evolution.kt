/*
 * One dated snapshot of weight, body fat and muscle readings.
 */
package com.fenvidor.solucionesmedicas

data class Evolution(val date: String, val weight: Double, val bodyFat: Double, val muscle: Double)
