/*
 * Immutable sync snapshot; only the connection flag is required, while last sync time and pending
 * changes default to null and zero.
 */
package com.fenvidor.solucionesmedicas.data

data class SyncStatus(
    val connected: Boolean,
    val lastSyncEpochMs: Long? = null,
    val pendingChanges: Int = 0,
)
