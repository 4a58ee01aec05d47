/*
 * Holds one payment entry; dueDate and status are plain strings.
 */
package com.fenvidor.solucionesmedicas

data class Payment(val concept: String, val amount: Double, val dueDate: String, val status: String)
