/*
 * Suspending push of pending and pull of latest changes, each reporting SyncStatus.
 */
package com.fenvidor.solucionesmedicas.data

interface ClinicalSyncGateway {
    suspend fun pushPendingChanges(): Result<SyncStatus>
    suspend fun pullLatestChanges(): Result<SyncStatus>
}
