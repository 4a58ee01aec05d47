package com.fenvidor.solucionesmedicas

import java.io.File

/** Re-reads the local lab records after a delete attempt. */
fun readLabsAfterDelete(directory: File): List<LocalLab> = readLocalLabs(directory)
