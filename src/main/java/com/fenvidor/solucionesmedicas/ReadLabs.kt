package com.fenvidor.solucionesmedicas

import java.io.File

/** Reads the local lab records stored in [directory]. */
fun readLabs(directory: File): List<LocalLab> = readLocalLabs(directory)
