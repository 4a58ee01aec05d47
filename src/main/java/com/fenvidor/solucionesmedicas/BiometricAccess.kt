/*
 * Adds a fingerprint sign-in on top of an account that is already signed in, by storing that
 * account's uid in private preferences. prompt checks the session and enrollment, shows a
 * strong-biometric prompt and, on success, refreshes the ID token. It then confirms the user did
 * not change and calls CloudSession.authorizeDoctor. The uid is saved only when enabling and that
 * call reports no error. Every path ends in done, with null for success and a message otherwise.
 */
package com.fenvidor.solucionesmedicas

import android.content.Context
import android.content.SharedPreferences
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

object BiometricAccess {
    /**
     * This preferences file holds a single "uid" key, and enabled and prompt both read it.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("cv_biometric", Context.MODE_PRIVATE)

    // Biometric login is only active for the account that enabled it
    fun enabled(context: Context): Boolean =
        prefs(context).getString("uid", null) != null &&
            prefs(context).getString("uid", null) == CloudSession.auth.currentUser?.uid

    /**
     * Clearing removes the stored uid, so enabled returns false until the feature is enabled
     * again.
     */
    fun disable(context: Context) = prefs(context).edit().clear().apply()

    /**
     * Only strong-class biometrics count, so weaker sensors make prompt stop early.
     */
    fun available(context: Context): Boolean =
        BiometricManager.from(context).canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_STRONG
        ) == BiometricManager.BIOMETRIC_SUCCESS

    fun prompt(activity: FragmentActivity, enable: Boolean, done: (String?) -> Unit) {
        // Enabling needs a doctor session, while logging in needs an enrollment that matches the
        // current account.
        if (CloudSession.auth.currentUser == null || (enable && !CloudSession.isDoctor()) || (!enable && !enabled(activity))) {
            done("Ingresa primero con el correo y contraseña del médico.")
            return
        }
        if (!available(activity)) {
            done("No hay biometría compatible disponible. Comprueba que tu huella esté registrada en Ajustes del teléfono.")
            return
        }
        val prompt = BiometricPrompt(
            activity,
            ContextCompat.getMainExecutor(activity),
            object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                val user = CloudSession.auth.currentUser ?: run {
                    done("Vuelve a ingresar con correo y contraseña.")
                    return
                }
                // The stored uid is checked again here because the signed-in account may have
                // changed while the prompt was open.
                if (enable || prefs(activity).getString("uid", null) == user.uid) {
                    // Passing true forces a token refresh, so an offline or invalid session fails
                    // here instead of passing.
                    user.getIdToken(true).addOnSuccessListener {
                        // The account can switch while the refresh runs, so the uid is compared
                        // again before authorizing.
                        if (CloudSession.auth.currentUser?.uid != user.uid) {
                            done("La sesión cambió. Ingresa nuevamente.")
                            return@addOnSuccessListener
                        }
                        CloudSession.authorizeDoctor(activity, user.uid) { error ->
                            if (error == null && enable) prefs(activity).edit().putString("uid", user.uid).apply()
                            done(error)
                        }
                    }.addOnFailureListener {
                        done("No se pudo validar la sesión. Revisa Internet o ingresa con correo y contraseña.")
                    }
                } else done("Vuelve a ingresar con correo y contraseña.")
            }
            // Pressing the negative button also arrives here, so done gets the system message
            // rather than null.
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) { done(errString.toString()) }
        })
        // Only biometric authenticators are allowed, so the builder needs a negative button text.
        prompt.authenticate(BiometricPrompt.PromptInfo.Builder()
            .setTitle(if (enable) "Activar ingreso con huella" else "Ingresar a C & V")
            .setSubtitle("Confirma tu identidad para acceder a la consulta")
            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
            .setNegativeButtonText("Usar correo y contraseña").build())
    }
}
