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
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import java.io.File
import org.robolectric.Shadows.shadowOf

/** Drives the app as a user would, under Robolectric, with the Firebase stand-ins. */
object AppDriver {
    val context get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    /** Starts the app through its launcher intent, as the home screen does. */
    fun launch(): ActivityScenario<MainActivity> {
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return ActivityScenario.launch(intent)
    }

    /** Runs what is posted to the main thread (stand-in task results, listeners) and settles Compose. */
    fun settle(rule: ComposeTestRule) {
        repeat(4) { shadowOf(Looper.getMainLooper()).idle(); rule.waitForIdle() }
    }

    fun <T> await(task: Task<T>): T {
        repeat(20) { if (!task.isComplete) shadowOf(Looper.getMainLooper()).idle() }
        task.exception?.let { throw it }
        return task.result
    }

    /** Every text on the screen, in drawing order (unmerged tree). */
    fun texts(rule: ComposeTestRule): List<String> {
        val out = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += it.text }
            node.children.forEach(::walk)
        }
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
        return out
    }

    fun click(rule: ComposeTestRule, text: String) {
        rule.onAllNodesWithText(text, useUnmergedTree = true).onFirst().performClick(); settle(rule)
    }

    /** Types into the text field labelled `label`. */
    fun type(rule: ComposeTestRule, label: String, value: String) {
        rule.onAllNodes(hasSetTextAction() and hasText(label)).onFirst().performTextInput(value); settle(rule)
    }

    /** Draws the activity's window into target/screenshots/NAME.png (needs @GraphicsMode(NATIVE)). */
    fun screenshot(scenario: ActivityScenario<MainActivity>, name: String): File {
        val file = File("target/screenshots/$name.png").apply { parentFile.mkdirs() }
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        return file
    }

    /**
     * What the clinic's administrator does for a new doctor: creates the account, then its
     * doctorAccess/{uid} grant, through the stand-ins' own API. Returns the uid; leaves no one signed in.
     */
    fun createDoctor(email: String, password: String, name: String, seat: String = "1"): String {
        val auth = FirebaseAuth.getInstance()
        val uid = await(auth.createUserWithEmailAndPassword(email, password)).user!!.uid
        await(CloudSession.db.collection("doctorAccess").document(uid)
            .set(mapOf("enabled" to true, "uid" to uid, "seat" to seat, "name" to name)))
        auth.signOut()
        return uid
    }
}
