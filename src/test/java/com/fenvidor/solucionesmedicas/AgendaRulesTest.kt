/*
 * Robolectric tests for the reminder schedule, the money parsing and totals of agenda rows, and
 * the background reminder work. The first two tests call pure functions with fixed inputs. The
 * third seeds one patient's medication list in the cloud preferences and schedules work for each
 * row. It then moves WorkManager's clock through AppDriver and reads the notifications posted and
 * the work still queued.
 */
package com.fenvidor.solucionesmedicas

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.work.WorkInfo.State.BLOCKED
import androidx.work.WorkInfo.State.ENQUEUED
import androidx.work.WorkManager
import java.math.BigDecimal
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Rules the reminders, payments and appointments rest on: next reminder, money, reminder work. */
@RunWith(RobolectricTestRunner::class)
class AgendaRulesTest {
    /**
     * Anchor at 09:00 on the last day of a 31-day month, so monthly steps run into shorter months.
     */
    private val at = LocalDateTime.of(2027, 1, 31, 9, 0)

    @Test
    fun nextReminderRepeatsFromTheAnchorAndClampsShortMonths() {
        // When now is at or before the anchor, the anchor itself is returned; "once" and an
        // unknown frequency such as "yearly" give null once the anchor has passed.
        assertEquals(at, nextReminder(at, "once", at.minusDays(3)))
        assertEquals(at, nextReminder(at, "daily", at))
        assertNull(nextReminder(at, "once", at.plusMinutes(1)))
        assertNull(nextReminder(at, "yearly", at.plusMinutes(1)))
        // The first occurrence at or after now wins: with 8 h steps and now 9 h past the anchor, 0
        // h and 8 h have passed, so 16 h is returned; with 12 h steps an exact match at 12 h
        // counts.
        assertEquals(at.plusHours(16), nextReminder(at, "8h", at.plusHours(9)))
        assertEquals(at.plusHours(12), nextReminder(at, "12h", at.plusHours(12)))
        assertEquals(at.plusDays(3), nextReminder(at, "daily", at.plusDays(2).plusMinutes(1)))
        assertEquals(at.plusWeeks(2), nextReminder(at, "weekly", at.plusDays(8)))
        // A monthly step into a shorter month clamps to its last day (the 28th). The next step
        // returns to the 31st, because each step counts from the anchor and not from the clamped
        // date, and a leap-year February gives the 29th.
        assertEquals(LocalDateTime.of(2027, 2, 28, 9, 0), nextReminder(at, "monthly", at.plusDays(1)))
        assertEquals(LocalDateTime.of(2027, 3, 31, 9, 0), nextReminder(at, "monthly", LocalDateTime.of(2027, 3, 1, 0, 0)))
        assertEquals(LocalDateTime.of(2028, 2, 29, 9, 0), nextReminder(at, "monthly", LocalDateTime.of(2028, 2, 1, 0, 0)))
        // Frequencies keep this order with these labels; an unknown key is labelled by the key
        // itself.
        assertEquals(listOf("Una vez", "Cada 8 horas", "Cada 12 horas", "Diario", "Semanal", "Mensual"), reminderFrequencies.map { it.second })
        assertEquals("Mensual", reminderFrequencyLabel("monthly")); assertEquals("yearly", reminderFrequencyLabel("yearly"))
    }

    @Test
    fun moneyTakesAtMostTwoDecimalsAndADoneChargeCountsAsPaid() {
        // Spaces are trimmed, a comma is read as the decimal point and the result has scale 2; one
        // million is still accepted.
        assertEquals(BigDecimal("12.50"), agendaMoney(" 12,5 ")); assertEquals(BigDecimal("1000000.00"), agendaMoney("1000000"))
        // Refused: zero, three decimals (so "1.234" is not read as grouped thousands), grouping
        // marks, negatives, text, empty input and anything above one million; each input doubles
        // as its failure message.
        listOf("0", "0,00", "1.234", "1,000.50", "-5", "abc", "", "1000000.01").forEach { assertNull(it, agendaMoney(it)) }
        // "value" may be a number or a string; text that is not money counts as BigDecimal.ZERO.
        assertEquals(BigDecimal("120.50"), agendaTotal(JSONObject().put("value", 120.5)))
        assertEquals(BigDecimal("12.50"), agendaTotal(JSONObject().put("value", "12,5")))
        assertEquals(BigDecimal.ZERO, agendaTotal(JSONObject().put("value", "Revisión")))
        // assertEquals on BigDecimal compares scale too: a missing "paid" gives 0.00, a done row
        // counts its whole value as paid, and otherwise "paid" is scaled to two decimals.
        assertEquals(BigDecimal("20.00"), agendaPaid(JSONObject().put("value", 120.5).put("paid", 20)))
        assertEquals(BigDecimal("120.50"), agendaPaid(JSONObject().put("value", 120.5).put("paid", 20).put("done", true)))
        assertEquals(BigDecimal("0.00"), agendaPaid(JSONObject().put("value", 30)))
        // Amounts get "$" and two decimals; a date with a time becomes dd/MM/yyyy · HH:mm, and a
        // date without one is returned unchanged.
        assertEquals("$7.00", agendaAmount(BigDecimal(7))); assertEquals("16/12/2026 · 09:05", agendaDate("2026-12-16T09:05"))
        assertEquals("2026-12-16", agendaDate("2026-12-16"))
    }

    @Test
    fun reminderWorkPostsOnlyForLiveRowsAndSchedulesTheNextOccurrence() {
        // reset comes first because it installs a plain WorkManager, which useWorkClock then
        // replaces with the movable clock.
        AppDriver.reset(); AppDriver.useWorkClock()
        val context = AppDriver.context
        val work = WorkManager.getInstance(context)
        // Yesterday at 09:00, so every daily reminder is already due and the next one falls within
        // a day.
        val anchor = LocalDate.now().minusDays(1).atTime(9, 0)
        // Rows: a live daily one, a done one, a done-and-stopped one and a one-off with a detail;
        // "gone" has no row at all. commit writes synchronously, so the worker reads these rows.
        context.getSharedPreferences(CLOUD_PREFS, Context.MODE_PRIVATE).edit().putString("p:Medicación", """[
            {"id":"a","title":"Metformina","detail":"","due":"$anchor","frequency":"daily"},
            {"id":"b","title":"Enalapril","due":"$anchor","frequency":"daily","done":true},
            {"id":"c","title":"Atorvastatina","due":"$anchor","frequency":"daily","done":true,"stopped":true},
            {"id":"o","title":"Vitamina D","detail":"1 cápsula","due":"$anchor","frequency":"once"}]""").commit()
        // Every id is scheduled with the past anchor as its due time, so all of them come due
        // without moving the clock.
        listOf("a", "b", "c", "o", "gone").forEach { scheduleMedication(context, "p", it, anchor, if (it == "o") "once" else "daily", anchor) }
        schedule(context, "plain", LocalDateTime.now().plusHours(2))
        // Appended to the unique name "plain" behind a job 2 h away, so this work waits BLOCKED
        // until that job ends.
        scheduleMedication(context, "p", "plain", anchor, "daily", LocalDateTime.now().plusHours(2), append = true)
        // Runs the work that is due now without moving the clock.
        AppDriver.advanceWork(Duration.ZERO)
        val notices = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
            .map { it.extras.getString(Notification.EXTRA_TITLE) + " | " + it.extras.getString(Notification.EXTRA_TEXT) }
        // Only the live row and the one-off post a notification; a blank detail falls back to a
        // default text, and a non-blank detail is used as the text.
        assertEquals(setOf("Metformina | Es hora de la medicación.", "Vitamina D | 1 cápsula"), notices.toSet())
        // The expected next run is the next daily occurrence after now, in epoch millis in the
        // system zone; the 5 s tolerance covers the time between scheduling and this computation.
        val next = nextReminder(anchor, "daily", LocalDateTime.now())!!.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val pending = work.getWorkInfosForUniqueWork("a").get().single { it.state == ENQUEUED }
        assertTrue(Math.abs(pending.nextScheduleTimeMillis - next) < 5_000)
        // Done, stopped, one-off and rowless ids leave no ENQUEUED work behind.
        listOf("b", "c", "o", "gone").forEach { id -> assertTrue(id, work.getWorkInfosForUniqueWork(id).get().none { it.state == ENQUEUED }) }
        // The first job under the name is still ENQUEUED with about 2 h of delay; the appended one
        // stays BLOCKED with no delay of its own.
        val (plain, medication) = work.getWorkInfosForUniqueWork("plain").get().partition { it.state == ENQUEUED }
        assertTrue(Math.abs(plain.single().initialDelayMillis - Duration.ofHours(2).toMillis()) < 5_000)
        assertEquals(BLOCKED to 0L, medication.single().let { it.state to it.initialDelayMillis })
    }
}
