package com.fenvidor.solucionesmedicas

import androidx.compose.runtime.Composer
import java.io.File

/**
 * Vuelve a invocar el contenido Composable con los argumentos capturados.
 */
class PublishAttachmentButtonLambda(
    private val patient: String,
    private val kind: String,
    private val file: File,
    private val mime: String,
    private val title: String,
    private val date: String,
    private val changedFlags: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Invoca el contenido Composable con los argumentos capturados.
     */
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        // Forwards the captured changedFlags unchanged, together with the changed value Compose
        // supplies on each re-invocation.
        sharedAttachmentsContent(patient, kind, file, mime, title, date, changedFlags, composer, changed)
    }
}
