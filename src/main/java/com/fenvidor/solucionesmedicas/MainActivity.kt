/*
 * Hosts the Compose app and relocks the biometric session when the app stops, unless an activity
 * launched for a result is still open. startActivityForResult sets a flag that onActivityResult or
 * a failed launch clears, and onStop reads that flag. onCreate configures the cloud session first,
 * then clears the unlock if validSessionIdentity rejects the current user, patient and doctor ids.
 */
package com.fenvidor.solucionesmedicas

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.fragment.app.FragmentActivity

class MainActivity : FragmentActivity() {
    private var externalPicker = false

    override fun startActivityForResult(intent: Intent, requestCode: Int, options: Bundle?) {
        externalPicker = true
        try {
            super.startActivityForResult(intent, requestCode, options)
        } catch (e: Exception) {
            // A launch that throws never delivers a result, so the flag is cleared here before
            // rethrowing, or later stops would skip the relock.
            externalPicker = false
            throw e
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        externalPicker = false
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onStop() {
        super.onStop()
        // Relock the protected session whenever the app leaves the foreground,
        // but not while an external picker (gallery/camera/files) is open.
        if (!externalPicker && !isChangingConfigurations && BiometricAccess.enabled(this)) {
            SessionLock.setUnlocked(false)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CloudSession.configure()
        if (!validSessionIdentity(CloudSession.auth.currentUser?.uid, SessionLock.patientState.value, CloudSession.patientId, CloudSession.doctorUid, CloudSession.verifiedDoctorUid)) SessionLock.setUnlocked(false)
        setContent { CYVApp() }
    }
}
