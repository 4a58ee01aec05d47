/*
 * Groups a month value with three numbers, l, m and s, as one immutable record.
 */
package com.fenvidor.solucionesmedicas

data class GrowthLms(val month: Double, val l: Double, val m: Double, val s: Double)
