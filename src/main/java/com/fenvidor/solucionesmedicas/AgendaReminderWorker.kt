package com.fenvidor.solucionesmedicas

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/** Posts the appointment notice ClinicAgendaPanel enqueues 15 minutes before the appointment. */
class AgendaReminderWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        postReminder(applicationContext, inputData.getString(ID) ?: id.toString(),
            inputData.getString(TITLE) ?: "Cita próxima", inputData.getString(TEXT) ?: "")
        return Result.success()
    }

    companion object {
        const val TITLE = "title"
        const val TEXT = "text"
        const val ID = "id"
    }
}
