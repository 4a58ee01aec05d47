/*
 * Follows the nutrition features through the record's "Alimentación" tab, then checks what the
 * patient portal shows. The first test builds the redacted request for the chat service and checks
 * how it is validated, reviewed, copied and opened. It then pastes a reply that becomes the
 * published guide. The second test seeds earlier publications in the cloud store. It then saves,
 * shares, publishes, retracts and deletes photos, checking the 30-item newest-first list on both
 * sides.
 */
package com.fenvidor.solucionesmedicas

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performSemanticsAction
import com.google.firebase.Timestamp
import com.google.firebase.firestore.Blob
import java.io.ByteArrayOutputStream
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory

/** Monthly guide and nutrition photos: the record's "Alimentación" tab, then the patient's portal. */
@RunWith(RobolectricTestRunner::class)
class NutritionTest : AppScreenTest() {
    /**
     * Without this the shadow would accept "no es una foto" as an image, and the invalid-image
     * refusal would not show.
     */
    @Before fun rejectInvalidImageData() = ShadowBitmapFactory.setAllowInvalidImageData(false)

    /**
     * Matches only the clickable node, not other nodes with the same text.
     */
    private fun button(text: String) = rule.onNode(hasText(text) and hasClickAction())
    /**
     * The chat page is opened directly, so this is the intent itself; shares are wrapped in a
     * chooser and unpacked below.
     */
    private fun startedIntent() = shadowOf(context).nextStartedActivity

    @Test
    fun redactedRequestGoesToTheChatAndTheReplyBecomesTheGuideThePatientSees() {
        val id = AppDriver.doctorWithPatient(rule)
        val doctorUid = CloudSession.doctorUid!!
        click("Ana Torres"); click("Evolución")
        type("Peso (kg) · obligatorio", "82"); click("GUARDAR CONTROL")
        click("Alimentación"); click("Preparar solicitud para ChatGPT")
        assertTrue(screen().contains("Completa una talla válida."))
        // A comma decimal is accepted: "170,5" appears as 170.5 cm in the request.
        type("Talla (cm)", "170,5"); type("Objetivo", "Bajar 4 kg en 3 meses")
        click("Preparar solicitud para ChatGPT")
        assertTrue(screen().contains("Completa objetivo, actividad y contexto clínico."))
        type("Actividad física", "Camina 30 minutos")
        // Holds the lowercase name, a cédula, an address and a mobile number, each of which must
        // be masked in the request.
        type("Contexto clínico", "Mujer, sin embarazo. ana torres, cédula 0102030405, ana@correo.ec, celular 0991234567")
        type("Preferencias", "Quinua y chochos"); click("Preparar solicitud para ChatGPT")
        assertTrue(screen().contains("Solicitud preparada. Revisa que no contenga datos identificativos."))
        val request = screen().single { it.startsWith("Soy médico en Ecuador") }
        // The name and the cédula become "[dato omitido]", the address and the phone get their own
        // masks, and the surrounding words stay.
        assertTrue(request.contains("Contexto clínico: Mujer, sin embarazo. [dato omitido], cédula [dato omitido], [correo omitido], celular [teléfono omitido]"))
        assertTrue(listOf("Edad: 35 años", "Talla: 170.5 cm", "${LocalDate.now()}: 82.0 kg", "Preferencias y alimentos disponibles: Quinua y chochos").all { it in request })
        // Neither the patient's name, the cédula nor the record id reaches the request.
        assertFalse(listOf("Ana Torres", "0102030405", id).any { it in request })

        // Copying waits for the review; then the request is copied and the chat page opened.
        button("Abrir ChatGPT y copiar solicitud").assertIsNotEnabled()
        // The toggle confirms the review; the copy button is disabled until it is on.
        rule.onNode(isToggleable()).performSemanticsAction(SemanticsActions.OnClick); AppDriver.settle(rule)
        button("Abrir ChatGPT y copiar solicitud").assertIsEnabled()
        click("Abrir ChatGPT y copiar solicitud")
        val clipboard = context.getSystemService(ClipboardManager::class.java)!!
        assertEquals(request, clipboard.primaryClip!!.getItemAt(0).text.toString())
        // The clipboard holds exactly the request shown, and the chat page is opened with
        // ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW to "https://chatgpt.com/", startedIntent().let { it.action to it.dataString })

        click("Opcional: usar respuesta en texto"); click("Pegar respuesta desde el portapapeles")
        // A clipboard that still holds the request is refused as the reply.
        assertTrue(screen().contains("El portapapeles contiene la solicitud. Copia la respuesta de ChatGPT."))
        val reply = "BORRADOR — REQUIERE REVISIÓN MÉDICA\nLunes: avena con fruta; almuerzo: quinua con pollo."
        // Surrounding spaces and a trailing newline test that the pasted reply is trimmed.
        clipboard.setPrimaryClip(ClipData.newPlainText("respuesta", "  $reply\n"))
        click("Pegar respuesta desde el portapapeles"); click("Usar texto manual en la guía"); click("Publicar guía")
        // The published guide is stored trimmed under "<record id>:nutritionGuide" in the cloud
        // preferences.
        assertEquals(reply, context.getSharedPreferences(CLOUD_PREFS, Context.MODE_PRIVATE).getString("$id:nutritionGuide", null))

        AppDriver.signInPatient(rule, doctorUid)
        assertShows("Guía nutricional mensual", "Lunes: avena con fruta; almuerzo: quinua con pollo.")
    }

    @Test
    fun photosAreCheckedKeptSharedPublishedNewestFirstRetractedAndDeleted() {
        val id = AppDriver.doctorWithPatient(rule)
        val doctorUid = CloudSession.doctorUid!!
        // Thirty photos published earlier, as publishAttachment stores them.
        val published = CloudSession.records().document(id).collection("nutritionPhotos")
        // publishedAt grows with the index, so "antigua29" is the newest of the seeded photos and
        // "antigua0" the oldest.
        repeat(30) {
            // These fields match what publishAttachment writes, so the portal lists them like real
            // publications.
            AppDriver.await(published.document("antigua$it").set(mapOf("name" to "Guía antigua $it", "date" to "2025-01-01",
                "mime" to "image/jpeg", "content" to Blob.fromBytes(image(8, 8)), "publishedAt" to Timestamp(1_700_000_000L + it, 0))))
        }
        click("Ana Torres"); click("Alimentación")
        click("Guardar imagen en este dispositivo"); AppDriver.pickFile(rule, AppDriver.shareFile("notas.txt", "hola".toByteArray()))
        AppDriver.awaitText(rule, "Selecciona JPG, PNG o WebP.")
        click("Guardar imagen en este dispositivo"); AppDriver.pickFile(rule, AppDriver.shareFile("rota.jpg", "no es una foto".toByteArray()))
        AppDriver.awaitText(rule, "El archivo no es una imagen válida.")
        type("Descripción de la imagen", "Guía enero")
        click("Guardar imagen en este dispositivo"); AppDriver.pickFile(rule, AppDriver.shareFile("enero.jpg", image(600, 400)))
        AppDriver.awaitText(rule, "Foto guardada en este dispositivo. Puedes verla o compartirla.")
        rule.waitUntil(30_000) { rule.onAllNodesWithContentDescription("Guía enero").fetchSemanticsNodes().isNotEmpty() }

        click("Compartir copia")
        // Sharing goes through a chooser; the inner ACTION_SEND carries the JPEG through the
        // ".labs" provider under local_guides, with read permission.
        val send = startedIntent().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(listOf(Intent.ACTION_SEND, "image/jpeg"), listOf(send.action, send.type))
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString().startsWith("content://${context.packageName}.labs/local_guides/"))
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        click("Publicar en el panel del paciente"); AppDriver.awaitText(rule, "Publicado en el panel del paciente.")

        type("Descripción de la imagen", "Guía febrero")
        click("Subir imagen y compartir con el paciente"); AppDriver.pickFile(rule, AppDriver.shareFile("febrero.png", image(300, 200, Bitmap.CompressFormat.PNG)))
        AppDriver.awaitText(rule, "Imagen guardada en el expediente del médico y publicada en el panel del paciente.")
        // The newest 30, newest first, each under its name with the day it was published.
        val list = screen().dropWhile { it != "Últimas 30 publicaciones · más recientes primero" }
        // The list shows 32 publications newest first: February, January, then the seeded ones
        // from 29 down.
        assertEquals(listOf("Guía febrero", "Guía enero", "Guía antigua 29"), list.filter { it.startsWith("Guía") }.take(3))
        assertEquals(LocalDate.now().toString(), list[list.indexOf("Guía enero") + 1])
        // Only 30 are listed, so seeds 1 and 0 fall off; 28 seeds plus the two new photos make up
        // the 30 retract buttons.
        assertEquals(30, rule.onAllNodes(hasText("Retirar del paciente") and hasClickAction()).fetchSemanticsNodes().size)
        // Seed 1 is past the 30th place.
        assertFalse("Guía antigua 1" in list)

        click("Retirar del paciente"); AppDriver.clickInDialog(rule, "Retirar")
        AppDriver.awaitText(rule, "Publicación retirada.")
        click("Eliminar"); AppDriver.clickInDialog(rule, "Eliminar")
        AppDriver.awaitText(rule, "Foto eliminada de este dispositivo.")
        // The first "Eliminar" removes one of the local photos, so one share button stays.
        assertEquals(1, rule.onAllNodes(hasText("Compartir copia") and hasClickAction()).fetchSemanticsNodes().size)

        AppDriver.signInPatient(rule, doctorUid)
        // With February withdrawn, January and seeds 29 down to 1 make 30, so seed 1 now shows to
        // the patient.
        assertShows("Imágenes del régimen nutricional", "Guía enero", "Guía antigua 1")
        assertFalse(AppDriver.shows(rule, "Guía febrero") || AppDriver.shows(rule, "Guardar imagen en este dispositivo"))
    }

    /**
     * One solid colour at quality 90, a small valid image of the chosen format.
     */
    private fun image(width: Int, height: Int, format: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG) =
        ByteArrayOutputStream().also { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF2E7D32.toInt()) }.compress(format, 90, it) }.toByteArray()
}
