package com.fenvidor.solucionesmedicas

import java.io.File

/** Re-reads the local lab records after an exam-date edit. */
fun readLabsAfterDateChange(directory: File): List<LocalLab> = readLocalLabs(directory)
