/*
 * Renders a doctor-only Compose panel that builds a redacted nutrition request from per-patient
 * inputs, has the doctor review it and hands it to ChatGPT through the clipboard. It can also
 * bring a pasted text reply back through onUseDraft. Field values are seeded from a JSON object
 * stored in SharedPreferences under the patient's id plus ":nutritionContext", and they are
 * written back there each time a request is built without error. Recent weights are read from the
 * same preferences under the patient's id plus ":weight". Control runs in one direction: fill the
 * fields, prepare the request, tick the review box, then copy or open. The status text reports the
 * result of each step.
 */
package com.fenvidor.solucionesmedicas

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun NutritionAiPanel(
    patient: Patient,
    onUseDraft: (String) -> Unit
) {
    val context = LocalContext.current
    val prefs = context.getSharedPreferences(CLOUD_PREFS, Context.MODE_PRIVATE)
    // Keyed on patient.id, so switching patient re-reads the stored JSON. Malformed JSON falls
    // back to an empty object, and then every optString below yields an empty string.
    val stored = remember(patient.id) {
        runCatching { JSONObject(prefs.getString("${patient.id}:nutritionContext", "{}") ?: "{}") }
            .getOrDefault(JSONObject())
    }
    // Every state holder is keyed on patient.id, so switching patient resets the request, the
    // review flag, the draft and the status along with the fields.
    var height by remember(patient.id) { mutableStateOf(stored.optString("heightCm")) }
    var goal by remember(patient.id) { mutableStateOf(stored.optString("goal")) }
    var activity by remember(patient.id) { mutableStateOf(stored.optString("activity")) }
    var clinical by remember(patient.id) { mutableStateOf(stored.optString("clinical")) }
    var preferences by remember(patient.id) { mutableStateOf(stored.optString("preferences")) }
    var request by remember(patient.id) { mutableStateOf("") }
    var reviewed by remember(patient.id) { mutableStateOf(false) }
    var draft by remember(patient.id) { mutableStateOf("") }
    var showTextResponse by remember(patient.id) { mutableStateOf(false) }
    var status by remember(patient.id) { mutableStateOf("") }
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    // This sits after all the remember calls, so those state slots are still created on each
    // composition; for non-doctors the panel simply renders nothing.
    if (!CloudSession.isDoctor()) return

    // Any edit to the inputs discards the prepared request and its review.
    fun invalidate() {
        request = ""
        reviewed = false
    }

    fun readClipboard(): String {
        // Returns an empty string when there is no clip or the clip has no items. Only the first
        // item is read, coerced to text.
        return clipboard.primaryClip?.takeIf { it.itemCount > 0 }
            ?.getItemAt(0)
            ?.coerceToText(context)
            ?.toString()
            .orEmpty()
    }

    // Wraps redactNutritionText with the argument order reversed, so callers pass the identifiers
    // to omit first.
    fun clean(omit: List<String>, value: String): String = redactNutritionText(value, omit)

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        HorizontalDivider()
        Text("Imagen del régimen con tu ChatGPT", style = MaterialTheme.typography.titleMedium)
        Text(
            "1. Prepara y revisa la solicitud. 2. Pégala en ChatGPT para generar una imagen. 3. Guarda la imagen en el teléfono y súbela desde Imágenes del régimen nutricional, abajo.",
            style = MaterialTheme.typography.bodySmall
        )
        Text(
            "Usa tu cuenta de ChatGPT. Este flujo no llama a una API de pago; la imagen se genera en ChatGPT y se selecciona aquí para compartirla.",
            style = MaterialTheme.typography.bodySmall
        )

        // Each field truncates over-long input rather than rejecting it. For example, typing a
        // ninth character into the height field drops it.
        OutlinedTextField(
            value = height,
            onValueChange = {
                height = it.take(8)
                invalidate()
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Talla (cm)") }
        )
        OutlinedTextField(
            value = goal,
            onValueChange = {
                goal = it.take(300)
                invalidate()
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Objetivo") }
        )
        OutlinedTextField(
            value = activity,
            onValueChange = {
                activity = it.take(300)
                invalidate()
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Actividad física") }
        )
        OutlinedTextField(
            value = clinical,
            onValueChange = {
                clinical = it.take(1500)
                invalidate()
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Contexto clínico") },
            minLines = 3
        )
        Text(
            "Incluye sexo biológico, embarazo/lactancia si aplica, comorbilidades, medicación, síntomas y restricciones. Evita nombres y datos de contacto.",
            style = MaterialTheme.typography.bodySmall
        )
        OutlinedTextField(
            value = preferences,
            onValueChange = {
                preferences = it.take(1500)
                invalidate()
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Preferencias") }
        )
        Button(
            onClick = {
                if (!CloudSession.isDoctor()) {
                    status = "Ingresa con tu cuenta médica."
                    return@Button
                }
                reviewed = false
                runCatching {
                    // Accepts a comma as the decimal mark, so "172,5" becomes 172.5. A non-numeric
                    // value throws here, and its message becomes the status through onFailure.
                    val rawHeight = height.replace(',', '.').toDoubleOrNull()
                        ?: error("Completa una talla válida.")
                    // Each row is parsed on its own. A row with a missing weight, or with a date
                    // that LocalDate.parse rejects (it expects ISO form), is dropped instead of
                    // failing the whole request. A missing key yields an empty list.
                    val recentWeights = JSONArray(prefs.getString("${patient.id}:weight", "[]") ?: "[]")
                        .let { rows ->
                            (0 until rows.length()).mapNotNull { index ->
                                runCatching {
                                    val item = rows.getJSONObject(index)
                                    LocalDate.parse(item.getString("date")) to item.getDouble("weight")
                                }.getOrNull()
                            }
                        }
                    // The patient's name, cedula and record id are the strings redacted from every
                    // free-text field, including the stored history and allergies.
                    val names = listOf(patient.name, patient.cedula, patient.id)
                    buildNutritionRequest(
                        NutritionRequest(
                            age = patient.age,
                            heightCm = rawHeight,
                            goal = clean(names, goal),
                            activity = clean(names, activity),
                            clinical = clean(names, clinical),
                            preferences = clean(names, preferences),
                            history = clean(names, patient.history),
                            allergies = clean(names, patient.allergies),
                            weights = recentWeights
                        )
                    ).also {
                        // Saves the raw field text, not the redacted versions. This happens only
                        // after buildNutritionRequest returned without throwing, so a failed build
                        // leaves the previous saved context in place.
                        prefs.edit().putString(
                            "${patient.id}:nutritionContext",
                            JSONObject()
                                .put("heightCm", height)
                                .put("goal", goal)
                                .put("activity", activity)
                                .put("clinical", clinical)
                                .put("preferences", preferences)
                                .toString()
                        ).apply()
                    }
                }.onSuccess {
                    // A non-blank request makes the review section below appear. reviewed was
                    // already reset before the build, so the doctor must tick the box again.
                    request = it
                    status = "Solicitud preparada. Revisa que no contenga datos identificativos."
                }.onFailure {
                    // Clearing the request hides the review section, so a failed build cannot
                    // leave an old request copyable.
                    request = ""
                    status = it.message ?: "No se pudo preparar la solicitud."
                }
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text("Preparar solicitud para ChatGPT") }

        if (request.isNotBlank()) {
            // Hand edits to the request also clear the review flag. Input is truncated to 16000
            // characters.
            OutlinedTextField(
                value = request,
                onValueChange = {
                    request = it.take(16000)
                    reviewed = false
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Solicitud para ChatGPT") },
                minLines = 6
            )
            Text(
                "Se omiten nombre, cédula e identificador del expediente. Revisa los textos libres antes de compartir datos clínicos.",
                style = MaterialTheme.typography.bodySmall
            )
            Row(verticalAlignment = Alignment.Top) {
                // This checkbox is the only thing that enables the two buttons below.
                Checkbox(reviewed, { reviewed = it })
                Text(
                    "He revisado la solicitud y puedo compartir estos datos en mi ChatGPT.",
                    modifier = Modifier.padding(top = 10.dp),
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Copies the request exactly as currently shown, including any hand edits.
            OutlinedButton(
                onClick = {
                    clipboard.setPrimaryClip(ClipData.newPlainText("Solicitud nutricional", request))
                    status = "Solicitud copiada. Abre ChatGPT, pégala en un mensaje y envíala."
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = reviewed
            ) { Text("Copiar solicitud para ChatGPT") }
            // Copies to the clipboard before trying to launch, so the request is there even when
            // no app handles the view intent. runCatching turns a launch exception into the
            // fallback status.
            OutlinedButton(
                onClick = {
                    clipboard.setPrimaryClip(ClipData.newPlainText("Solicitud nutricional", request))
                    val opened = runCatching {
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse("https://chatgpt.com/"))
                        )
                    }.isSuccess
                    if (opened) {
                        status = "Solicitud copiada. Pégala en ChatGPT. Guarda la imagen generada y vuelve para subirla."
                        return@OutlinedButton
                    }
                    status = "Solicitud copiada. Abre tu ChatGPT manualmente y pégala en un mensaje."
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = reviewed
            ) { Text("Abrir ChatGPT y copiar solicitud") }
        }

        HorizontalDivider()
        Text(
            "Cuando tengas la imagen: guárdala en el teléfono y usa Subir imagen y compartir con el paciente, en la sección de abajo.",
            style = MaterialTheme.typography.bodySmall
        )
        TextButton(onClick = { showTextResponse = !showTextResponse }) {
            Text(if (showTextResponse) "Ocultar respuesta en texto" else "Opcional: usar respuesta en texto")
        }
        if (showTextResponse) {
            OutlinedButton(
                onClick = {
                    val pasted = readClipboard()
                    when {
                        // The checks run in order. An empty clipboard comes first, then a
                        // clipboard still holding the request itself, then the size limit. A
                        // 16001-character paste is rejected and the existing draft is kept.
                        pasted.isBlank() -> status = "Copia primero la respuesta de ChatGPT."
                        pasted == request -> status = "El portapapeles contiene la solicitud. Copia la respuesta de ChatGPT."
                        pasted.length > 16000 -> status =
                            "La respuesta supera 16 000 caracteres. Solicita una versión más corta antes de pegar."
                        else -> {
                            draft = pasted
                            status = "Respuesta pegada. Revisa y edita antes de pasarla a la guía."
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Pegar respuesta desde el portapapeles") }
            OutlinedTextField(
                value = draft,
                onValueChange = {
                    if (it.length <= 16000) draft = it
                    else status = "Máximo 16 000 caracteres; el texto anterior se conserva."
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Respuesta de ChatGPT") },
                minLines = 6
            )
            OutlinedButton(
                onClick = {
                    if (CloudSession.isDoctor()) {
                        // The draft is trimmed before it is handed to the caller. If the doctor
                        // session has lapsed, the click does nothing and the status is not
                        // updated.
                        onUseDraft(draft.trim())
                        status = "Copiado al editor de la guía, arriba. Revisa y pulsa Guardar y compartir con el paciente."
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = draft.isNotBlank()
            ) { Text("Usar texto manual en la guía") }
        }

        // Only one status message is shown at a time; each action overwrites the last.
        if (status.isNotBlank()) {
            Text(status, style = MaterialTheme.typography.bodySmall)
        }
    }
}
