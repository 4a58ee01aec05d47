/*
 * Fixes the user roles to exactly two enum values, professional and patient.
 */
package com.fenvidor.solucionesmedicas.data

enum class UserRole { PROFESSIONAL, PATIENT }
