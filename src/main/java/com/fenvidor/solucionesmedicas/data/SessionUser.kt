/*
 * Signed-in user's uid, email and role, as AuthGateway returns it.
 */
package com.fenvidor.solucionesmedicas.data

data class SessionUser(
    val uid: String,
    val email: String,
    val role: UserRole
)
