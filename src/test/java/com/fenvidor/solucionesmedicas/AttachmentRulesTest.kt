/*
 * Checks the rules that the guide, photo and lab features rest on, mostly by calling the app's
 * functions directly rather than through screens. The tests sign in with a real doctor account
 * when a function checks the session. PdfPages counts PDF pages, and the BitmapFactory shadow is
 * set to refuse bytes that are not an image, so the content checks fail as they would on a device.
 * Suspending publication runs through publishing, which keeps the main looper turning until the
 * call returns.
 */
package com.fenvidor.solucionesmedicas

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.FileProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.Blob
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.LocalDate
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBitmapFactory

/** The rules the nutrition guide, its photos and the labs rest on: redaction, the request, picked-file checks, re-encoding to the limit, the preview cache. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PdfPages::class])
class AttachmentRulesTest {
    private val context get() = AppDriver.context

    /**
     * Invalid image data must be refused here so that the "not an image" branches are reached; the
     * Robolectric shadow allows such data unless told otherwise.
     */
    @Before fun clean() { AppDriver.reset(); ShadowBitmapFactory.setAllowInvalidImageData(false) }

    @Test
    fun redactionRemovesIdentifiersLiterallyAndCaselessThenMailsAndMobilePhones() {
        // Matching is literal and ignores case. "ANA" is masked like "Ana", and "a.b*c" matches
        // only itself, so "aXbbc" is left alone. The blank identifier " " masks nothing, or every
        // space would be masked. The whole name becomes one mask instead of "Ana" plus the rest.
        assertEquals("[dato omitido] ([dato omitido]) y [dato omitido]; aXbbc",
            redactNutritionText("Ana María Torres (a.b*c) y ANA; aXbbc", listOf("Ana", " ", "Ana María Torres", "a.b*c")))
        // The address and the ten-digit mobile number are masked. The eleven-digit run and the
        // ten-digit number with another prefix are left as written.
        assertEquals("escribe a [correo omitido] o al [teléfono omitido]; no 09912345678 ni 0191234567",
            redactNutritionText("escribe a ana.t@correo.com.ec o al 0991234567; no 09912345678 ni 0191234567", emptyList()))
    }

    @Test
    fun requestIsRefusedUntilAdultHeightFieldsAndWeightsThenKeepsTheLast24ValidByDate() {
        // Thirty weekly weights from 2025-01-08 on, valued 61 to 90, so each position in the
        // sorted list is easy to check.
        val weights = (1..30).map { LocalDate.of(2025, 1, 1).plusWeeks(it.toLong()) to 60.0 + it }
        // The weights are shuffled and a NaN weight on a later date is added, so the request must
        // sort by date and drop invalid values itself. The blank and empty fields in the sixth to
        // eighth places must come out as "Sin indicar".
        val base = NutritionRequest(18, 80.0, "Bajar 3 kg", "Camina", "Sin embarazo", " ", "", "", weights.shuffled(Random(1)) + (LocalDate.of(2026, 1, 1) to Double.NaN))
        // Gives the refusal message, or null when the request is built.
        fun refusal(request: NutritionRequest) = runCatching { buildNutritionRequest(request) }.exceptionOrNull()?.message
        assertNull(refusal(base))
        assertEquals("Esta versión está preparada para adultos.", refusal(base.copy(age = 17)))
        // 80.0 (the base) and 250.0 are accepted, so the valid height runs from 80 to 250 cm
        // inclusive.
        listOf(79.9, 250.1, Double.NaN).forEach { assertEquals("Completa una talla válida.", refusal(base.copy(heightCm = it))) }
        assertEquals("Completa objetivo, actividad y contexto clínico.", refusal(base.copy(clinical = " ")))
        // Neither 0.0 nor 500.5 is a valid weight, so no usable control is left and the request is
        // refused.
        assertEquals("Registra al menos un control de peso antes de preparar la solicitud.",
            refusal(base.copy(weights = listOf(LocalDate.now() to 0.0, LocalDate.now() to 500.5))))
        val text = buildNutritionRequest(base.copy(heightCm = 250.0))
        assertTrue(listOf("Edad: 18 años", "Talla: 250.0 cm", "Preferencias y alimentos disponibles: Sin indicar", "Alergias registradas: Sin indicar").all { it in text })
        // The weight section closes the text, in ascending date order, with no header after it. Of
        // the 30 valid weights only the last 24 by date are kept (drop(6)). The NaN entry is
        // absent even though it has the latest date.
        assertEquals(weights.drop(6).map { "${it.first}: ${it.second} kg" }, text.lines().dropWhile { !it.startsWith("Controles de peso") }.drop(1))
    }

    @Test
    fun pickedPhotosAndExamsAreCheckedByTypeSizeAndContent() {
        val uid = signIn()
        // Serves the bytes through the app's ".labs" FileProvider authority, as a picked document
        // would come in.
        fun uri(name: String, bytes: ByteArray) = FileProvider.getUriForFile(context, "${context.packageName}.labs", AppDriver.shareFile(name, bytes))
        // One byte over 20 MiB, so only the size rule can refuse it.
        val big = ByteArray(20 * 1024 * 1024 + 1)
        val photos = File(context.filesDir, "local_guides/prueba")
        fun photo(name: String, bytes: ByteArray) = runCatching { saveImageLocally(uid, context, uri(name, bytes), photos, "Guía marzo") }
        assertEquals("Selecciona JPG, PNG o WebP.", photo("guia.pdf", pdf(1)).exceptionOrNull()?.message)
        assertEquals("Máximo 20 MB por foto.", photo("grande.jpg", big).exceptionOrNull()?.message)
        assertEquals("El archivo no es una imagen válida.", photo("rota.png", "x".toByteArray()).exceptionOrNull()?.message)
        // None of the three refusals leaves a file behind.
        assertTrue(photos.list()!!.isEmpty())
        // A valid WebP is kept with its own extension, and the function returns the saved list
        // together with the new guide.
        val (saved, guide) = photo("marzo.webp", image(40, 30, Bitmap.CompressFormat.WEBP_LOSSLESS)).getOrThrow()
        assertEquals(listOf(guide), saved); assertEquals("webp", guide.image.extension)
        // Each photo has a JSON file beside it, under the same base name, that holds its title and
        // MIME type.
        assertEquals("Guía marzo" to "image/webp", JSONObject(File(photos, guide.image.nameWithoutExtension + ".json").readText()).let { it.getString("title") to it.getString("mime") })
        // Saving under a uid other than the signed-in one is refused as a closed session.
        assertEquals("Sesión cerrada. Vuelve a ingresar.", runCatching { saveImageLocally("otro", context, uri("b.jpg", image(4, 4)), photos, "x") }.exceptionOrNull()?.message)

        val exams = File(context.filesDir, "local_labs/prueba")
        // The busy flag starts true for every call, so the assertion after each call shows that
        // the function cleared it on both failure and success.
        val busy = mutableStateOf(true); val records = mutableStateOf(emptyList<LocalLab>()); val status = mutableStateOf("")
        fun exam(name: String, bytes: ByteArray): String {
            runBlocking { savePickedExam(uid, context, uri(name, bytes), exams, LocalDate.of(2026, 3, 2), busy, records, status) }
            assertEquals(false, busy.value); busy.value = true
            return status.value
        }
        assertEquals("No se pudo guardar el examen: Selecciona PDF, JPG, PNG o WebP.", exam("examen.txt", "x".toByteArray()))
        assertEquals("No se pudo guardar el examen: Máximo 20 MB por archivo.", exam("grande.pdf", big))
        assertEquals("No se pudo guardar el examen: La imagen no es válida.", exam("rota.jpg", "x".toByteArray()))
        // This file has a valid PDF header but zero pages, so it reaches the page count check that
        // PdfPages answers.
        assertEquals("No se pudo guardar el examen: El PDF no contiene páginas.", exam("vacio.pdf", pdf(0)))
        // The four refused exams leave no file behind.
        assertTrue(exams.list()!!.isEmpty())
        // A two-page PDF is accepted. The record keeps the picked name, the MIME type, the date
        // given to the call and a .pdf file.
        assertEquals("Examen guardado en este dispositivo. Puedes abrirlo o compartirlo.", exam("tiroides.pdf", pdf(2)))
        val lab = records.value.single()
        assertEquals(listOf("tiroides.pdf", "application/pdf", LocalDate.of(2026, 3, 2), "pdf"), listOf(lab.name, lab.mime, lab.date, lab.file.extension))
    }

    @Test
    fun publishedPhotosAreReEncodedToJpegUnderTheLimitAndLargePdfsRefused() {
        fun publish(file: File, mime: String) = publishing { publishAttachment("p1", "labs", file, mime, file.name, "2026-01-10") }
        // Before authorizeDoctor the session has no doctor, so publication is refused.
        assertEquals("Ingresa con la cuenta del médico.", publish(AppDriver.shareFile("a.pdf", pdf(1)), "application/pdf").exceptionOrNull()?.message)
        // authorizeDoctor answers through a callback on the main looper, so the looper is idled
        // for the callback to run.
        CloudSession.authorizeDoctor(context, signIn()) {}; shadowOf(Looper.getMainLooper()).idle()
        // Publications are stored per patient and folder, in a document named after the file
        // without its extension.
        fun stored(file: File) = AppDriver.await(CloudSession.records().document("p1").collection("labs").document(file.nameWithoutExtension).get())

        // Noise on every fourth pixel at JPEG quality 100 keeps the file from compressing well, so
        // it starts above SHARED_FILE_LIMIT.
        val photo = AppDriver.shareFile("foto.jpg", image(3000, 2000, noiseEvery = 4, quality = 100))
        assertTrue(photo.length() > SHARED_FILE_LIMIT)
        publish(photo, "image/jpeg").getOrThrow()
        val sent = stored(photo).getBlob("content")!!.toBytes()
        val decoded = BitmapFactory.decodeByteArray(sent, 0, sent.size)
        // The sent JPEG fits the limit and its longer side is at most 2000 px, so a 3000×2000
        // photo must be scaled down as well as recompressed.
        assertTrue(sent.size <= SHARED_FILE_LIMIT && maxOf(decoded.width, decoded.height) <= 2000)
        assertEquals(listOf("foto.jpg", "2026-01-10", "image/jpeg"), listOf("name", "date", "mime").map { stored(photo).getString(it) })
        val small = AppDriver.shareFile("tabla.png", image(600, 400, Bitmap.CompressFormat.PNG))
        publish(small, "image/png").getOrThrow()
        val smallSent = stored(small).getBlob("content")!!.toBytes()
        // A small PNG is still sent as JPEG, at its own 600×400 size, so images are always
        // re-encoded but only large ones are scaled.
        assertEquals(listOf("image/jpeg", "600x400"), listOf(stored(small).getString("mime"), BitmapFactory.decodeByteArray(smallSent, 0, smallSent.size).let { "${it.width}x${it.height}" }))
        // With every pixel random, even re-encoding cannot bring a 1200×1200 image under the
        // limit, so publication is refused.
        assertEquals("La foto es demasiado grande para publicar. Selecciona una imagen más pequeña.",
            publish(AppDriver.shareFile("ruido.png", image(1200, 1200, Bitmap.CompressFormat.PNG, noiseEvery = 1)), "image/png").exceptionOrNull()?.message)

        // copyOf pads the one-page PDF with zero bytes to exactly SHARED_FILE_LIMIT. The limit is
        // inclusive, and the PDF is stored byte for byte without re-encoding.
        val limitPdf = AppDriver.shareFile("limite.pdf", pdf(1).copyOf(SHARED_FILE_LIMIT))
        publish(limitPdf, "application/pdf").getOrThrow()
        assertArrayEquals(limitPdf.readBytes(), stored(limitPdf).getBlob("content")!!.toBytes())
        // padding adds SHARED_FILE_LIMIT bytes to the header comment, so this PDF is over the
        // limit.
        assertEquals("El PDF supera 750 KB. Selecciona un PDF más pequeño o publica fotos de sus páginas.",
            publish(AppDriver.shareFile("grande.pdf", pdf(1, SHARED_FILE_LIMIT)), "application/pdf").exceptionOrNull()?.message)
    }

    @Test
    fun publishedFilesAreCachedOnceUnderTheirHashAndOversizedOrEmptyOnesSkipped() {
        val documents = CloudSession.db.collection("prueba")
        // Writes the document and reads it back, so loadPreviewFile gets a real snapshot with the
        // given content.
        fun item(id: String, content: Any?) = documents.document(id).let { AppDriver.await(it.set(mapOf("content" to content))); AppDriver.await(it.get()) }
        fun cache(id: String, content: Any?, mime: String) = runBlocking { loadPreviewFile(item(id, content), context, "u1", "p1", "labs", mime) }
        val bytes = pdf(1)
        val first = cache("a", Blob.fromBytes(bytes), "application/pdf")!!
        // The cache file is named by the lowercase hex SHA-256 of the content, under
        // cacheDir/laboratorios/uid/patient/folder.
        val hash = java.security.MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        assertEquals(File(context.cacheDir, "laboratorios/u1/p1/labs/$hash.pdf"), first)
        // Overwriting the cached file shows whether a second load rewrites it.
        first.writeText("ya estaba")
        // A different document with the same bytes resolves to the same file, and the file is not
        // rewritten.
        assertEquals(first, cache("b", Blob.fromBytes(bytes), "application/pdf"))
        assertEquals("ya estaba", first.readText())
        assertEquals("jpg", cache("c", Blob.fromBytes(image(4, 4)), "image/jpeg")!!.extension)
        // Exactly SHARED_FILE_LIMIT bytes are still cached, even though these bytes do not form an
        // image.
        assertTrue(cache("d", Blob.fromBytes(ByteArray(SHARED_FILE_LIMIT)), "image/jpeg") != null)
        // One byte more, or no content at all, gives null and no file.
        assertNull(cache("e", Blob.fromBytes(ByteArray(SHARED_FILE_LIMIT + 1)), "image/jpeg"))
        assertNull(cache("f", null, "application/pdf"))
    }

    /** Signs in (as the app's login does) a new account, returning its uid. */
    private fun signIn(): String {
        val uid = AppDriver.createDoctor("medico@clinica.test", "secreto1", "Dra. Ana Pérez")
        AppDriver.await(FirebaseAuth.getInstance().signInWithEmailAndPassword("medico@clinica.test", "secreto1"))
        return uid
    }

    /** Runs a suspending publication while the main looper delivers the stand-in's results. */
    private fun publishing(block: suspend () -> Unit): Result<Unit> {
        var result: Result<Unit>? = null
        // Unconfined runs the block at once on this thread until its first suspension; the block
        // sets result when it completes or fails.
        CoroutineScope(Dispatchers.Unconfined).launch { result = runCatching { block() } }
        // Idles the main looper every 5 ms, at most 6000 times (about 30 s), so callbacks the
        // publication waits for can run.
        repeat(6000) { if (result == null) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) } }
        return result!!
    }

    private fun image(width: Int, height: Int, format: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG, noiseEvery: Int = 0, quality: Int = 90): ByteArray {
        val random = java.util.Random(7)
        // The seed is fixed, so every run makes the same bytes. Pixels on the noise stride get a
        // random colour with the alpha forced opaque; all others share one opaque colour, which
        // compresses well.
        val pixels = IntArray(width * height) { if (noiseEvery > 0 && it % noiseEvery == 0) random.nextInt() or (0xFF shl 24) else 0xFF2E7D32.toInt() }
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { setPixels(pixels, 0, width, 0, 0, width, height) }
        return ByteArrayOutputStream().also { bitmap.compress(format, quality, it) }.toByteArray()
    }
}
