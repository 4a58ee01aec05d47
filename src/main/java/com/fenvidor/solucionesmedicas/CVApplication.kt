package com.fenvidor.solucionesmedicas

import android.app.Application
import androidx.work.Configuration

/**
 * Gives WorkManager its configuration on demand, so `WorkManager.getInstance(context)` works from the
 * first screen even where androidx.startup's provider did not run.
 */
class CVApplication : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()
}
