package com.fenvidor.solucionesmedicas

import java.io.File

/**
 * Record tying a stored image file to its title and MIME type.
 */
data class LocalGuide(val image: File, val title: String, val mime: String)
