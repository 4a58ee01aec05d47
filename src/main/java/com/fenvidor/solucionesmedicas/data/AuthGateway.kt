/*
 * Suspending email sign-in yielding a SessionUser, current-user lookup, and sign-out.
 */
package com.fenvidor.solucionesmedicas.data

interface AuthGateway {
    suspend fun signIn(email: String, password: String): Result<SessionUser>
    suspend fun currentUser(): SessionUser?
    suspend fun signOut()
}
