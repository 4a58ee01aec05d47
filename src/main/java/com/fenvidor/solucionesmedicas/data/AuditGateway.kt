/*
 * Suspending contract for storing one audit event, reporting failure through Result.
 */
package com.fenvidor.solucionesmedicas.data

interface AuditGateway {
    suspend fun record(event: AuditEvent): Result<Unit>
}
