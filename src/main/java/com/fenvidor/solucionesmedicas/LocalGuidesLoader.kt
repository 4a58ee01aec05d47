/*
 * Returns the guides found in a folder by delegating to localGuides, with no other work.
 */
package com.fenvidor.solucionesmedicas

import java.io.File

internal class LocalGuidesLoader(private val directory: File) {
    operator fun invoke(): List<LocalGuide> = localGuides(directory)
}
