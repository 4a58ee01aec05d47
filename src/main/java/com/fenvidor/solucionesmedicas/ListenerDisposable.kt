package com.fenvidor.solucionesmedicas

import androidx.compose.runtime.DisposableEffectResult
import com.google.firebase.firestore.ListenerRegistration

/**
 * Adapta la observación Firestore al resultado de alcance que usa Jetpack Compose.
 *
 * @param listener registro de la escucha todavía activa en Firestore.
 * @return resultado desechable que ejecutará la limpieza.
 */
internal fun androidListenerDisposable(listener: ListenerRegistration): DisposableEffectResult =
    ListenerDisposable(listener)

/**
 * Representa la finalización de un `DisposableEffect` de Compose.
 *
 * @param listener registro de la escucha de Firestore que se retirará.
 */
class ListenerDisposable(
    private val listener: ListenerRegistration,
) : DisposableEffectResult {
    /**
     * Cancela la suscripción cuando Compose limpia el efecto.
     */
    override fun dispose() {
        // Compose calls this when the effect leaves composition or its keys change, so the
        // Firestore listener stops delivering snapshots after that.
        listener.remove()
    }
}
