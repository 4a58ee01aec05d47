package com.fenvidor.solucionesmedicas

import android.content.Context
import android.net.Uri
import java.io.File

/**
 * Imports the picked photo into [directory] with its metadata and returns the refreshed list with
 * the new photo; a failed check throws with its message.
 */
internal fun saveImageLocally(uid: String, context: Context, uri: Uri, directory: File, photoTitle: String): Pair<List<LocalGuide>, LocalGuide> =
    ImportPhotoResult(uid, context, uri, directory, photoTitle).invoke().getOrThrow()
