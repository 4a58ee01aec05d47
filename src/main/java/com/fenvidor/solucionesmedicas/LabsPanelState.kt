package com.fenvidor.solucionesmedicas

import androidx.compose.runtime.MutableState

/** Writers of the LabsPanel state holders that the lab pieces update. */
fun setRecords(records: MutableState<List<LocalLab>>, value: List<LocalLab>) { records.value = value }

fun setBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }

fun setPendingDelete(pendingDelete: MutableState<LocalLab?>, value: LocalLab?) { pendingDelete.value = value }

fun setStatus(status: MutableState<String>, value: String) { status.value = value }
