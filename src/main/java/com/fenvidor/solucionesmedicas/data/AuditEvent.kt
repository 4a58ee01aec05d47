/*
 * One user action on an entity, with an epoch-millisecond timestamp.
 */
package com.fenvidor.solucionesmedicas.data

data class AuditEvent(
    val userId: String,
    val action: String,
    val entityId: String,
    val timestampEpochMs: Long
)
