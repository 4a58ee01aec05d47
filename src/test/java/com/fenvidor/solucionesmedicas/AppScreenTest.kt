/*
 * Gives every screen test a fresh app before it runs and closes what it opened afterwards. It also
 * binds AppDriver's screen helpers to this test's compose rule, so subclasses call them without
 * passing the rule.
 */
package com.fenvidor.solucionesmedicas

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.After
import org.junit.Before
import org.junit.Rule

/** What the screen tests share: a fresh app for each test, and AppDriver bound to this test's rule. */
abstract class AppScreenTest {
    /**
     * The rule is empty because the tests start their activities through AppDriver; the rule only
     * finds and drives the composables on screen.
     */
    @get:Rule val rule = createEmptyComposeRule()
    protected val context get() = AppDriver.context
    protected val prefs get() = context.getSharedPreferences(CLOUD_PREFS, Context.MODE_PRIVATE)

    /**
     * Runs before every test so that accounts, records and files left by an earlier test cannot
     * change this test's results.
     */
    @Before fun clean() = AppDriver.reset()
    @After fun close() = AppDriver.closeAll()

    protected fun screen() = AppDriver.texts(rule)
    protected fun click(text: String) = AppDriver.click(rule, text)
    protected fun type(label: String, value: String) = AppDriver.type(rule, label, value)
    protected fun assertShows(vararg text: String) = AppDriver.assertShows(rule, *text)
}
