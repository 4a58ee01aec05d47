package com.fenvidor.solucionesmedicas

import com.google.android.gms.tasks.OnSuccessListener

/**
 * Permite pasar una función lambda de Kotlin donde las tareas de Firebase esperan un `OnSuccessListener`.
 *
 * @param function bloque que recibe el dato entregado por una operación completada correctamente.
 */
internal fun <T> onSuccess(function: (T) -> Unit): OnSuccessListener<T> =
    SuccessListenerAdapter { function(it) }

/**
 * Implementa la interfaz Java `OnSuccessListener` delegando en una función de Kotlin.
 *
 * @param function acción que se ejecuta al concluir con éxito la tarea.
 */
private class SuccessListenerAdapter<T>(
    private val function: (T) -> Unit,
) : OnSuccessListener<T> {
    /**
     * Traslada el resultado de la tarea hacia la función escrita en Kotlin.
     *
     * @param result dato producido por la operación concluida.
     */
    override fun onSuccess(result: T) {
        // Passes the task result through unchanged; because T is generic, one adapter serves a
        // Firebase task of any result type.
        function(result)
    }
}
