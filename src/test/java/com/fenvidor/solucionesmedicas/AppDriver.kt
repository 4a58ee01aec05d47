/*
 * Drives the app through its UI under Robolectric. It launches MainActivity, finds Compose nodes
 * by visible text or field label, clicks, types, picks dates and files, and waits for the main
 * looper and WorkManager to settle. It also creates accounts directly (a doctor account and its
 * doctorAccess grant) and installs a WorkManager whose clock tests move forward. Call reset, and
 * then useWorkClock if needed, before launching, and closeAll after the test. Every UI action ends
 * in settle, so the next query sees the updated screen.
 */
package com.fenvidor.solucionesmedicas

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.tasks.Task
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import com.google.firebase.auth.AuthStore
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirestoreStore
import java.io.File
import org.robolectric.Shadows.shadowOf

/** Drives the app as a user would, under Robolectric, with the Firebase stand-ins. */
object AppDriver {
    /**
     * A getter, so every use fetches the current test's application.
     */
    val context get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    /**
     * A clean process, as far as the singletons go: no session, empty stand-ins, and a WorkManager on
     * this test's application.
     */
    fun reset() {
        // A fresh WorkManager bound to this application, so work queued in an earlier test does
        // not carry over.
        WorkManagerImpl.setDelegate(WorkManagerImpl(context, Configuration.Builder().build()))
        // Signs out before the auth and Firestore stores are emptied, then locks the session with
        // no open patient.
        CloudSession.signOut(context)
        AuthStore.clearAll(); FirestoreStore.clearAll()
        SessionLock.patientState.value = null; SessionLock.setUnlocked(false)
    }

    /** Starts the app through its launcher intent, as the home screen does. */
    fun launch(): ActivityScenario<MainActivity> {
        // NEW_TASK is needed because the intent is started from the application context, not from
        // an activity.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Kept so closeAll can close it, and so pickFile can answer the most recent activity.
        return ActivityScenario.launch<MainActivity>(intent).also { scenarios += it }
    }

    /**
     * Scenarios in launch order; the last one is the activity that is current.
     */
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    /** Closes what the test launched, so no screen of it outlives the test (call from @After). */
    fun closeAll() { scenarios.forEach { runCatching { it.close() } }; scenarios.clear() }

    /** Runs what is posted to the main thread (stand-in task results, listeners) and settles Compose. */
    fun settle(rule: ComposeTestRule) {
        // Four rounds, because draining the looper can change state that Compose must apply, and
        // recomposing can post new main-thread work such as listeners.
        repeat(4) { shadowOf(Looper.getMainLooper()).idle(); rule.waitForIdle() }
    }

    fun <T> await(task: Task<T>): T {
        // Drains the main looper up to 20 times while the task is pending; a task still incomplete
        // after that makes task.result throw.
        repeat(20) { if (!task.isComplete) shadowOf(Looper.getMainLooper()).idle() }
        // A failed task rethrows its own exception, so callers see the original failure.
        task.exception?.let { throw it }
        return task.result
    }

    /** Every text on the screen, in drawing order (unmerged tree). */
    fun texts(rule: ComposeTestRule): List<String> {
        // Walks the nodes depth first from every root, so dialogs, which have their own roots, are
        // included; the unmerged tree keeps each text separate.
        val out = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += it.text }
            node.children.forEach(::walk)
        }
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
        return out
    }

    /** Clicks what shows `text`: its clickable node through its click action, else a touch on the text. */
    fun click(rule: ComposeTestRule, text: String) {
        // Matches clickable nodes whose text equals `text`, in the merged tree where a button
        // carries its label.
        var clickable = rule.onAllNodes(hasText(text) and hasClickAction())
        // When nothing matches, shows scrolls lazy lists toward the text so its node gets
        // composed, and the query is run again.
        if (clickable.fetchSemanticsNodes().isEmpty() && shows(rule, text)) clickable = rule.onAllNodes(hasText(text) and hasClickAction())
        // Runs the node's OnClick action directly instead of a touch gesture.
        if (clickable.fetchSemanticsNodes().isNotEmpty()) clickable.onFirst().performSemanticsAction(SemanticsActions.OnClick)
        else rule.onAllNodesWithText(text, useUnmergedTree = true).onFirst().apply { runCatching { performScrollTo() } }.performClick()
        settle(rule)
    }

    /** Whether some part of the screen, scrolled if need be, shows a text containing `text`. */
    fun shows(rule: ComposeTestRule, text: String): Boolean {
        // Tries every scrollable container in turn, looking each one up again by index because
        // scrolling can recompose; containers that lack the text fail silently.
        rule.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().indices.forEach { index ->
            runCatching { rule.onAllNodes(hasScrollToNodeAction())[index].performScrollToNode(hasText(text, substring = true)) }
        }
        settle(rule)
        // Substring match, so "Vencidos: 1" is found inside a longer line.
        return texts(rule).any { text in it }
    }

    /** Fails, listing the screen, unless every text shows (scrolling where needed). */
    fun assertShows(rule: ComposeTestRule, vararg wanted: String) {
        // Collects every missing text before failing, so one failure lists them all.
        val missing = wanted.filterNot { shows(rule, it) }
        org.junit.Assert.assertTrue("missing $missing on screen ${texts(rule)}", missing.isEmpty())
    }

    /** Types into the text field labelled `label`. */
    fun type(rule: ComposeTestRule, label: String, value: String) {
        // The first editable node carrying `label` as text, which is how a field's label reaches
        // the semantics tree.
        val node = rule.onAllNodes(hasSetTextAction() and hasText(label)).onFirst()
        runCatching { node.performScrollTo() }
        // Clears the field before typing, so the value replaces the old content instead of being
        // added to it.
        node.performTextClearance(); node.performTextInput(value); settle(rule)
    }

    /** Draws the activity's window into target/screenshots/NAME.png (needs @GraphicsMode(NATIVE)). */
    fun screenshot(scenario: ActivityScenario<MainActivity>, name: String): File {
        // Relative to the working directory; missing parent folders are created.
        val file = File("target/screenshots/$name.png").apply { parentFile.mkdirs() }
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            // At least 1×1, because createBitmap throws on a zero width or height before layout.
            val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // PNG is lossless, so the quality argument has no effect.
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        return file
    }

    /** Launches the app and signs in through the login screen as a doctor. */
    fun signInDoctor(rule: ComposeTestRule, email: String, password: String): ActivityScenario<MainActivity> {
        // Settles first, so the login screen is composed before its buttons are looked up.
        val scenario = launch(); settle(rule)
        click(rule, "Soy médico")
        type(rule, "Correo del médico", email); type(rule, "Contraseña médica", password)
        click(rule, "Ingresar")
        return scenario
    }

    /** Creates a patient through the shell's "Nueva historia clínica" form (the doctor is signed in). */
    fun createPatient(rule: ComposeTestRule, name: String, cedula: String, password: String, age: String = "35") {
        click(rule, "Pacientes"); click(rule, "Nueva historia clínica")
        type(rule, "Nombre completo", name); type(rule, "Edad", age)
        type(rule, "Cédula", cedula); type(rule, "Contraseña provisional", password)
        click(rule, "Guardar")
    }

    /** A doctor with a grant, signed in on the shell, with one patient; returns the patient's id. */
    fun doctorWithPatient(rule: ComposeTestRule, name: String = "Ana Torres"): String {
        // The doctor account and its grant must exist before the login screen can accept them.
        createDoctor("medico@clinica.test", "secreto1", "Dra. Ana Pérez")
        signInDoctor(rule, "medico@clinica.test", "secreto1")
        createPatient(rule, name, "0102030405", "clave123")
        // single() fails unless the doctor has exactly one patient.
        return patientIds().single()
    }

    /** The ids of the signed-in doctor's patients, as the Firestore listener delivers them. */
    fun patientIds(): List<String> {
        var ids = emptyList<String>()
        // The listener gets its first snapshot while the main looper drains, and is removed at
        // once; if nothing arrives, the list stays empty.
        val registration = CloudSession.records().addSnapshotListener { snapshot, _ -> ids = snapshot!!.documents.map { it.id } }
        shadowOf(Looper.getMainLooper()).idle(); registration.remove()
        return ids
    }

    /**
     * What the clinic's administrator does for a new doctor: creates the account, then its
     * doctorAccess/{uid} grant, through the stand-ins' own API. Returns the uid; leaves no one signed in.
     */
    fun createDoctor(email: String, password: String, name: String, seat: String = "1"): String {
        val auth = FirebaseAuth.getInstance()
        // Creating the account signs it in, so the grant is written under that user, who is signed
        // out afterwards.
        val uid = await(auth.createUserWithEmailAndPassword(email, password)).user!!.uid
        await(CloudSession.db.collection("doctorAccess").document(uid)
            .set(mapOf("enabled" to true, "uid" to uid, "seat" to seat, "name" to name)))
        auth.signOut()
        return uid
    }

    /** Clicks the button `text` of the open Compose dialog (not a same-named button behind it). */
    fun clickInDialog(rule: ComposeTestRule, text: String) {
        // Only nodes inside a dialog match, so a same-named button behind the dialog is never
        // clicked.
        rule.onAllNodes(hasText(text) and hasClickAction() and androidx.compose.ui.test.hasAnyAncestor(androidx.compose.ui.test.isDialog()))
            .onFirst().performSemanticsAction(SemanticsActions.OnClick)
        settle(rule)
    }

    /** Sets `date` on the date picker the app has just shown and presses OK, as the user would. */
    fun pickDate(rule: ComposeTestRule, date: java.time.LocalDate) {
        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog() as android.app.DatePickerDialog
        // DatePickerDialog counts months from 0, so March (monthValue 3) is passed as 2.
        dialog.updateDate(date.year, date.monthValue - 1, date.dayOfMonth)
        // The positive button hands the date to the app's listener, as a tap on OK would.
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        settle(rule)
    }

    /** How far WorkManager's clock (from [useWorkClock]) runs ahead of the real one. */
    private var workShift = 0L

    /**
     * Installs a WorkManager whose clock [advanceWork] moves on, so delayed work can come due (after
     * reset()). Robolectric leaves applicationInfo.processName empty, so the process is named here:
     * else WorkManager's in-process scheduler thinks it runs in another process and starts nothing.
     */
    fun useWorkClock() {
        // Resets the shift, names the default process, and gives WorkManager a clock of real time
        // plus the shift.
        workShift = 0L
        WorkManagerImpl.setDelegate(WorkManagerImpl(context, Configuration.Builder().setDefaultProcessName(context.packageName)
            .setClock { System.currentTimeMillis() + workShift }.build()))
    }

    /** Lets `time` pass for WorkManager, then waits until no work is running or due. */
    fun advanceWork(time: java.time.Duration) {
        // Only work that is waiting or running can keep the wait below going.
        val states = androidx.work.WorkQuery.fromStates(androidx.work.WorkInfo.State.ENQUEUED, androidx.work.WorkInfo.State.RUNNING)
        // Waits for work enqueued just before (the same serial executor), so its delay counts from before the shift.
        androidx.work.WorkManager.getInstance(context).getWorkInfos(states).get()
        // Moves WorkManager's clock and the main looper forward by the same amount, so both
        // delayed work and delayed main-thread callbacks come due.
        workShift += time.toMillis(); shadowOf(Looper.getMainLooper()).idleFor(time)
        // Polls up to 1200 times, 25 ms apart (about 30 s), then returns without failing.
        repeat(1200) {
            shadowOf(Looper.getMainLooper()).idle()
            val infos = androidx.work.WorkManager.getInstance(context).getWorkInfos(states).get()
            val now = System.currentTimeMillis() + workShift
            // Done once nothing runs and no waiting work is due; a job due 2 h later stays
            // ENQUEUED but does not hold the loop.
            if (infos.none { it.state == androidx.work.WorkInfo.State.RUNNING || it.nextScheduleTimeMillis <= now }) return
            Thread.sleep(25)
        }
    }

    /** A file the test makes under cache/app_share, the folder the app's FileProvider serves. */
    fun shareFile(name: String, bytes: ByteArray) = File(context.cacheDir, "app_share/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) }

    /** Answers the system picker (OpenDocument) the app has just opened with a content URI of `file`. */
    fun pickFile(rule: ComposeTestRule, file: File) {
        // The ".labs" authority must be the provider the app declares, and the file must lie in a
        // folder that provider serves.
        val uri = androidx.core.content.FileProvider.getUriForFile(context, "${context.packageName}.labs", file)
        // Answers the last activity's pending startActivityForResult with RESULT_OK and the URI as
        // its data.
        scenarios.last().onActivity { shadowOf(it).run { receiveResult(nextStartedActivityForResult.intent, android.app.Activity.RESULT_OK, Intent().setData(uri)) } }
        settle(rule)
    }

    /**
     * Waits (up to 60 s) until background work shows `text`; waitUntil also advances the test's frame
     * clock, which effects resumed off the main thread may need. A timeout names the busy workers.
     */
    fun awaitText(rule: ComposeTestRule, text: String) {
        // waitUntil throws on timeout; that is caught so the failure can list the screen and the
        // busy threads.
        if (runCatching { rule.waitUntil(60_000) { shows(rule, text) } }.isSuccess) return
        // Busy means a DefaultDispatcher thread whose stack shows no parked coroutine worker; each
        // stack is cut to 12 frames.
        val busy = Thread.getAllStackTraces().filter { (thread, stack) -> thread.name.startsWith("DefaultDispatcher") && stack.none { it.className.endsWith("CoroutineScheduler\$Worker") && it.methodName == "park" } }
        org.junit.Assert.fail("missing [$text] on screen ${texts(rule)}; busy workers: ${busy.values.map { it.take(12).toList() }}")
    }

    /** From the doctor's record: back, Cuenta, "Cerrar sesión", then signs in as the patient (cédula, doctor's code). */
    fun signInPatient(rule: ComposeTestRule, doctorUid: String, cedula: String = "0102030405", password: String = "clave123") {
        // Starts with "← Volver", so it must be called while the doctor's record is open.
        click(rule, "← Volver"); click(rule, "Cuenta"); click(rule, "Cerrar sesión"); click(rule, "Soy paciente")
        type(rule, "Cédula del paciente", cedula); type(rule, "Código del médico (si lo conoces)", doctorUid)
        type(rule, "Contraseña provisional", password); click(rule, "Ingresar")
    }
}
