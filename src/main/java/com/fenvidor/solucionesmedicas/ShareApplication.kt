/*
 * Offers a button that shares the installed application's own APK through the system share sheet.
 * On click it disables itself and copies the package file from sourceDir into a cache subfolder on
 * the IO dispatcher. It then wraps the copy in a content URI and opens a chooser with an
 * ACTION_SEND intent that grants read access. The remembered busy and error states drive the
 * button's label and enablement, and any exception shows an error message instead.
 */
package com.fenvidor.solucionesmedicas

import android.content.ClipData
import android.content.Intent
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ShareApplicationButton(
    label: String = "Compartir aplicación",
    accessText: String = "C & V Soluciones Médicas · instala la aplicación adjunta."
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keeps a second tap from starting another copy while one runs; the finally block clears it
    // after both success and failure.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    OutlinedButton(
        enabled = !busy,
        onClick = {
            busy = true
            error = ""
            scope.launch {
                try {
                    val file = withContext(Dispatchers.IO) {
                        val dir = File(context.cacheDir, "app_share")
                        dir.mkdirs()
                        val out = File(dir, "CV-Soluciones-Medicas.apk")
                        // overwrite = true replaces a copy left by an earlier share instead of
                        // failing because the target already exists.
                        File(context.applicationInfo.sourceDir).copyTo(out, overwrite = true)
                        out
                    }
                    // getUriForFile throws if no provider with this authority exposes the cache
                    // path, and the catch below handles that.
                    val uri = FileProvider.getUriForFile(context, "${context.packageName}.labs", file)
                    val intent = Intent(Intent.ACTION_SEND).apply {
                        type = "application/vnd.android.package-archive"
                        putExtra(Intent.EXTRA_STREAM, uri)
                        putExtra(Intent.EXTRA_TEXT, accessText)
                        // Putting the URI in clipData as well lets the read-grant flag apply to it
                        // for whichever target is chosen.
                        clipData = ClipData.newUri(context.contentResolver, "Instalador", uri)
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    context.startActivity(Intent.createChooser(intent, "Compartir aplicación"))
                } catch (_: Exception) {
                    error = "No se pudo compartir. Puedes enviar el APK que descargaste."
                } finally {
                    busy = false
                }
            }
        }
    ) { Text(if (busy) "Preparando instalador…" else label) }
    // An empty string means no error, so this text appears only after a failure and clears on the
    // next tap.
    if (error.isNotBlank()) Text(error)
}
