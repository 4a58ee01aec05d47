/*
 * Follows an exam through the doctor's record tab: it is picked, refused or saved, dated, listed,
 * previewed, opened and shared, then redated, published, retracted and deleted, and at last viewed
 * from the patient's side. The shared helpers drive the screens, and the test checks the intents
 * the app starts through Robolectric's record of started activities. pdf builds small PDF files,
 * and PdfPages lets the PDF renderer count their pages without a real PDF engine, which is why PDF
 * previews show their fallback text.
 */
package com.fenvidor.solucionesmedicas

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performSemanticsAction
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers

/** Labs: the record's "Expediente" tab, then the patient's portal. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PdfPages::class])
class LabsTest : AppScreenTest() {
    /**
     * The record screen writes dates as day/month/year, while the patient portal shows ISO dates.
     */
    private fun day(date: LocalDate) = date.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
    /**
     * Open and share go through a chooser, so the real intent is read from the chooser's
     * EXTRA_INTENT.
     */
    private fun startedIntent() = shadowOf(context).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    /**
     * Picks the file after the add button and waits for the status line, which is the success text
     * unless a refusal is expected.
     */
    private fun add(name: String, bytes: ByteArray, status: String = "Examen guardado en este dispositivo. Puedes abrirlo o compartirlo.") {
        click("Agregar examen"); AppDriver.pickFile(rule, AppDriver.shareFile(name, bytes)); AppDriver.awaitText(rule, status)
    }

    @Test
    fun examsAreDatedListedOpenedSharedRedatedDeletedPublishedAndRetracted() {
        AppDriver.doctorWithPatient(rule)
        val doctorUid = CloudSession.doctorUid!!
        val january = LocalDate.of(2026, 1, 10); val february = LocalDate.of(2026, 2, 3); val december = LocalDate.of(2025, 12, 20)
        click("Ana Torres")
        add("notas.txt", "hola".toByteArray(), "No se pudo guardar el examen: Selecciona PDF, JPG, PNG o WebP.")
        // The date chosen here applies to the next saved exam; the button shows the chosen date,
        // starting from today.
        click("Fecha del examen: ${day(LocalDate.now())} · Cambiar"); AppDriver.pickDate(rule, january)
        add("hemograma.pdf", pdf(1))
        click("Fecha del examen: ${day(january)} · Cambiar"); AppDriver.pickDate(rule, february)
        add("glucosa.jpg", ByteArrayOutputStream().also { Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray())
        // Each row's date label lacks the "Cambiar" suffix that the date picker button carries.
        fun rows() = screen().filter { it.startsWith("Fecha del examen: ") && !it.endsWith("Cambiar") }
        // Rows are sorted by exam date, newest first, so the February JPG comes before the January
        // PDF.
        assertEquals(listOf("Fecha del examen: ${day(february)}", "Fecha del examen: ${day(january)}"), rows())
        // PdfPages draws nothing, so the PDF card shows its fallback text, while the JPG renders
        // with its name as content description.
        AppDriver.awaitText(rule, "No se puede mostrar la vista previa de hemograma.pdf. Ábrelo con un visor de PDF.")
        rule.waitUntil(30_000) { rule.onAllNodesWithContentDescription("glucosa.jpg").fetchSemanticsNodes().isNotEmpty() }

        click("Abrir")
        val view = startedIntent()
        assertEquals(listOf(Intent.ACTION_VIEW, "application/pdf"), listOf(view.action, view.type))
        // The file is shared through the ".labs" FileProvider under local_labs, with read
        // permission granted to the viewer.
        assertTrue(view.dataString!!.startsWith("content://${context.packageName}.labs/local_labs/") && view.dataString!!.endsWith(".pdf"))
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        click("Compartir")
        assertEquals(listOf(Intent.ACTION_SEND, "image/jpeg"), startedIntent().let { listOf(it.action, it.type) })

        // The JPG (listed first) moves to December and so below the January PDF.
        click("Fecha"); AppDriver.pickDate(rule, december)
        AppDriver.awaitText(rule, "Fecha del examen actualizada.")
        // Redating to December moves the JPG below the January PDF.
        assertEquals(listOf("Fecha del examen: ${day(january)}", "Fecha del examen: ${day(december)}"), rows())

        // Both cards offer publishing; the rows are still the January PDF first and then the
        // December JPG.
        val publish = rule.onAllNodes(hasText("Publicar en el panel del paciente") and hasClickAction())
        publish[0].performSemanticsAction(SemanticsActions.OnClick); AppDriver.awaitText(rule, "Publicado en el panel del paciente.")
        publish[1].performSemanticsAction(SemanticsActions.OnClick)
        // The second publication's message is awaited by count, because the first one's message is
        // still on screen.
        rule.waitUntil(30_000) { screen().count { it == "Publicado en el panel del paciente." } == 2 }
        // The published list shows the newest publication first, so the JPG, published second,
        // comes before the PDF.
        assertEquals(listOf("glucosa.jpg", "hemograma.pdf"), screen().dropWhile { !it.startsWith("Últimas 30") }.filter { it.endsWith(".jpg") || it.endsWith(".pdf") })
        // The first "Retirar del paciente" belongs to the newest publication, the JPG, so the JPG
        // is withdrawn from the patient.
        click("Retirar del paciente"); AppDriver.clickInDialog(rule, "Retirar")
        AppDriver.awaitText(rule, "Publicación retirada.")
        // The first "Eliminar" belongs to the January PDF, the first local row, so only the
        // December JPG stays on this device.
        click("Eliminar"); AppDriver.clickInDialog(rule, "Eliminar")
        AppDriver.awaitText(rule, "Archivo eliminado de este dispositivo.")
        assertEquals(listOf("Fecha del examen: ${day(december)}"), rows())

        AppDriver.signInPatient(rule, doctorUid)
        // The PDF deleted on the device is still shown to the patient, dated by its exam day, so a
        // local delete does not retract a publication.
        assertShows("Laboratorios y exámenes", "hemograma.pdf", january.toString())
        AppDriver.awaitText(rule, "No se puede mostrar la vista previa de hemograma.pdf")
        click("Abrir PDF completo")
        // The patient opens a cached copy under laboratorios, not a local_labs file.
        assertTrue(startedIntent().dataString!!.startsWith("content://${context.packageName}.labs/laboratorios/"))
        // The withdrawn JPG is hidden, and the patient gets no add button.
        assertFalse(AppDriver.shows(rule, "glucosa.jpg") || AppDriver.shows(rule, "Agregar examen"))
    }
}

/** A PDF of `pages` pages, `padding` bytes of comment making it larger. */
fun pdf(pages: Int, padding: Int = 0) = ("%PDF-1.4\n%" + "x".repeat(padding) + "\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Count $pages>>endobj\n" +
    (1..pages).joinToString("") { "${it + 2} 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 595 842]>>endobj\n" } + "trailer<</Root 1 0 R>>\n%%EOF\n").toByteArray()

/**
 * This JVM has no PDF engine (pdfium): the renderer reads the file and counts its pages as a device's
 * would, refuses what is not a PDF, and draws nothing (opening a page fails, as where no renderer runs).
 */
@Implements(PdfRenderer::class)
class PdfPages {
    // Page count read from the file in the constructor and returned by getPageCount.
    private var pages = 0

    @Implementation fun __constructor__(input: ParcelFileDescriptor) {
        // Read from the opened file's path, not through the shared descriptor.
        val text = ReflectionHelpers.getField<File>(Shadow.extract(input), "origFile").readText(Charsets.ISO_8859_1)
        // Anything that does not begin with the PDF header is refused with an IOException.
        if (!text.startsWith("%PDF-")) throw IOException("file not in PDF format or corrupted")
        // The word boundary skips "/Type/Pages": pdf(2) has one Pages object and two Page objects,
        // so it counts 2.
        pages = Regex("/Type\\s*/Page\\b").findAll(text).count()
    }

    @Implementation fun getPageCount() = pages

    @Implementation fun close() {}
}
