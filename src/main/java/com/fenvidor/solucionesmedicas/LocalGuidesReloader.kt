/*
 * Returns the guides found in a folder through localGuides; the delete action calls it to refresh
 * its list.
 */
package com.fenvidor.solucionesmedicas

import java.io.File

internal class LocalGuidesReloader(private val directory: File) {
    operator fun invoke(): List<LocalGuide> = localGuides(directory)
}
