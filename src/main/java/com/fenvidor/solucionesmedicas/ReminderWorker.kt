package com.fenvidor.solucionesmedicas

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.time.Duration
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import org.json.JSONArray

/** Values stored in a row's "frequency" with their labels, in the order the chips show them. */
val reminderFrequencies = listOf(
    "once" to "Una vez", "8h" to "Cada 8 horas", "12h" to "Cada 12 horas",
    "daily" to "Diario", "weekly" to "Semanal", "monthly" to "Mensual",
)

fun reminderFrequencyLabel(frequency: String) =
    reminderFrequencies.firstOrNull { it.first == frequency }?.second ?: frequency

/**
 * The first occurrence of anchor repeated by frequency that is at or after now. Every occurrence is
 * counted from the anchor, so a monthly reminder on the 31st falls on the last day of shorter months
 * and returns to the 31st afterwards. "once" (or an unknown value) gives the anchor only while it is
 * not past, else null.
 */
fun nextReminder(anchor: LocalDateTime, frequency: String, now: LocalDateTime): LocalDateTime? {
    if (!anchor.isBefore(now)) return anchor
    if (frequency == "monthly") {
        var months = ChronoUnit.MONTHS.between(anchor, now)
        while (anchor.plusMonths(months).isBefore(now)) months++
        return anchor.plusMonths(months)
    }
    val hours = when (frequency) { "8h" -> 8L; "12h" -> 12L; "daily" -> 24L; "weekly" -> 168L; else -> return null }
    var steps = Duration.between(anchor, now).toHours() / hours
    while (anchor.plusHours(steps * hours).isBefore(now)) steps++
    return anchor.plusHours(steps * hours)
}

/** Posts a local notification on the reminders channel; the same key replaces its last notice. */
fun postReminder(context: Context, key: String, title: String, text: String) {
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    manager.createNotificationChannel(NotificationChannel("recordatorios", "Recordatorios", NotificationManager.IMPORTANCE_HIGH))
    val open = context.packageManager.getLaunchIntentForPackage(context.packageName)
        ?.let { PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_IMMUTABLE) }
    manager.notify(key.hashCode(), NotificationCompat.Builder(context, "recordatorios")
        .setSmallIcon(R.drawable.cv_app_icon).setContentTitle(title).setContentText(text)
        .setContentIntent(open).setAutoCancel(true).build())
}

/**
 * Plain input (from `schedule`) posts a general notice. Medication input (from `scheduleMedication`)
 * reads the row from `<patient>:Medicación`: a row that is gone, done or stopped ends the chain;
 * otherwise it posts the medication's title and schedules the next occurrence, if any.
 */
class ReminderWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        val patient = inputData.getString("medicationPatient")
        val id = inputData.getString("medicationId")
        if (patient == null || id == null) {
            postReminder(applicationContext, this.id.toString(), "Recordatorio pendiente", "Tienes un pendiente programado en C & V Soluciones Médicas.")
            return Result.success()
        }
        val rows = runCatching {
            JSONArray(applicationContext.getSharedPreferences(CLOUD_PREFS, Context.MODE_PRIVATE).getString("$patient:Medicación", "[]"))
        }.getOrDefault(JSONArray())
        val row = List(rows.length(), rows::optJSONObject).filterNotNull().firstOrNull { it.optString("id") == id }
        if (row == null || row.optBoolean("done") || row.optBoolean("stopped")) return Result.success()
        postReminder(applicationContext, id, row.optString("title").ifBlank { "Medicación" },
            row.optString("detail").ifBlank { "Es hora de la medicación." })
        val anchor = runCatching { LocalDateTime.parse(inputData.getString("anchor")) }.getOrNull()
        val frequency = inputData.getString("frequency") ?: "once"
        // A minute ahead, so the occurrence that just fired is not found again.
        val next = anchor?.let { nextReminder(it, frequency, LocalDateTime.now().plusMinutes(1)) }
        if (anchor != null && next != null) scheduleMedication(applicationContext, patient, id, anchor, frequency, next)
        return Result.success()
    }
}
