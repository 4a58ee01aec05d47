package com.fenvidor.solucionesmedicas

import java.io.File

/**
 * File-private record tying a stored image file to its title and MIME type.
 */
private data class LocalGuide(val image: File, val title: String, val mime: String)
