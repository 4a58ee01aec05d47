/*
 * Three composable screens for one patient's data. The first writes edited history and allergies
 * to the patient's document in CloudSession.records(). The second keeps a monthly nutrition guide
 * as text in local SharedPreferences, keyed by patient id. The third changes the signed-in user's
 * password through Firebase Auth: it reauthenticates first, then updates. Each screen holds its
 * input in remembered Compose state and reports results in a status text, and a busy flag disables
 * controls while an asynchronous task is pending.
 */
package com.fenvidor.solucionesmedicas

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.google.firebase.auth.EmailAuthProvider

@Composable
fun ClinicalProfileEditor(patient: Patient) {
    // Keying on patient.id resets every field to the new patient's values when the patient
    // changes, while edits survive recomposition for the same patient.
    var history by remember(patient.id) { mutableStateOf(patient.history) }
    var allergies by remember(patient.id) { mutableStateOf(patient.allergies) }
    var status by remember(patient.id) { mutableStateOf("") }
    var busy by remember(patient.id) { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        OutlinedTextField(history, { history = it }, Modifier.fillMaxWidth(), label = { Text("Antecedentes médicos") })
        OutlinedTextField(allergies, { allergies = it }, Modifier.fillMaxWidth(), label = { Text("Alergias y medicamentos") })
        // busy is set before the request and cleared in both listeners, so the disabled button
        // prevents overlapping updates. Only the two trimmed fields are sent; other fields of the
        // document are left as they are.
        Button(enabled = !busy, onClick = {
            busy = true
            CloudSession.records().document(patient.id).update(mapOf("history" to history.trim(), "allergies" to allergies.trim()))
                .addOnSuccessListener { busy = false; status = "Expediente guardado en la nube." }
                .addOnFailureListener { busy = false; status = "No se pudo guardar el expediente." }
        }) { Text("Guardar en la nube") }
        // The status starts empty, so nothing is shown until a save finishes.
        Text(status)
    }
}

@Composable
fun MonthlyGuide(patient: Patient, editable: Boolean) {
    val context = LocalContext.current
    val preferences = context.getSharedPreferences(CLOUD_PREFS, Context.MODE_PRIVATE)
    val revision = CloudSession.revision
    // Every patient shares the CLOUD_PREFS file, so the id prefix separates their guides: id "p1"
    // is stored under "p1:nutritionGuide".
    val key = "${patient.id}:nutritionGuide"
    // Re-read the stored guide whenever the patient or the session revision changes
    val stored = remember(patient.id, revision) { preferences.getString(key, "").orEmpty() }
    // This draft is keyed only on patient.id. A revision change refreshes stored, which read-only
    // viewers see, but it leaves a draft already being edited untouched.
    var text by remember(patient.id) { mutableStateOf(stored) }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Guía nutricional mensual", style = MaterialTheme.typography.titleMedium)
        if (editable) {
            // Input is cut to its first 16,000 characters, so pasting 20,000 characters keeps only
            // 16,000.
            OutlinedTextField(text, { text = it.take(16_000) }, Modifier.fillMaxWidth(), minLines = 6, label = { Text("Objetivos, porciones y sugerencias") })
            // apply() writes in the background. The saved value is trimmed, and stored is not
            // re-read until the patient or the revision changes.
            Button(onClick = { preferences.edit().putString(key, text.trim()).apply() }) { Text("Publicar guía") }
            Text("Plan revisado y compartido por el médico.", style = MaterialTheme.typography.bodySmall)
            // An AI draft replaces the editor text only. It is not saved until "Publicar guía" is
            // pressed.
            NutritionAiPanel(patient) { draft -> text = draft }
        } else {
            // An empty or whitespace-only stored guide falls back to the placeholder message.
            Text(stored.ifBlank { "Tu médico aún no ha compartido una guía nutricional en texto." })
        }
        NutritionPhotosPanel(patient.id, editable)
    }
}

@Composable
fun ChangePassword() {
    // This state is not keyed, so it lasts as long as the composable stays in composition.
    var currentPassword by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirmation by remember { mutableStateOf("") }
    var status by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var expanded by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Opening or closing the form clears all three passwords and the status, so typed
        // passwords are not kept when the form is reopened.
        OutlinedButton(enabled = !busy, onClick = {
            expanded = !expanded
            currentPassword = ""
            password = ""
            confirmation = ""
            status = ""
        }) { Text(if (expanded) "Cerrar cambio de contraseña" else "Cambiar mi contraseña") }
        if (expanded) {
            OutlinedTextField(
                currentPassword,
                { currentPassword = it },
                Modifier.fillMaxWidth(),
                enabled = !busy,
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                label = { Text("Contraseña actual") }
            )
            OutlinedTextField(
                password,
                { password = it },
                Modifier.fillMaxWidth(),
                enabled = !busy,
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                label = { Text("Nueva contraseña") }
            )
            OutlinedTextField(
                confirmation,
                { confirmation = it },
                Modifier.fillMaxWidth(),
                enabled = !busy,
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                label = { Text("Confirmar nueva contraseña") }
            )
            // The button unlocks once the new password has at least 8 characters: "abc12345"
            // enables it, "abc1234" does not. Whether the two new passwords match is checked only
            // on click.
            Button(
                enabled = !busy && currentPassword.isNotBlank() && password.length >= 8 && confirmation.isNotBlank(),
                onClick = {
                    val user = CloudSession.auth.currentUser
                    val currentEmail = user?.email
                    when {
                        // The local checks run before any account lookup, so a mismatch is
                        // reported even when no user is signed in.
                        password != confirmation -> status = "Las contraseñas nuevas no coinciden."
                        password == currentPassword -> status = "Elige una contraseña distinta a la actual."
                        user == null -> status = "Vuelve a ingresar a tu cuenta para cambiar la contraseña."
                        currentEmail.isNullOrBlank() -> status = "Vuelve a ingresar a tu cuenta para cambiar la contraseña."
                        else -> {
                            busy = true
                            status = ""
                            // The password is captured at click time, so the value sent cannot
                            // change while the request is pending.
                            val newPassword = password
                            // The user must sign in again with email and the current password
                            // before updatePassword. A wrong current password ends in the failure
                            // listener.
                            user.reauthenticate(EmailAuthProvider.getCredential(currentEmail, currentPassword))
                                .addOnSuccessListener {
                                    // If another account signed in during reauthentication, the
                                    // update is skipped instead of changing that account's
                                    // password.
                                    if (CloudSession.auth.currentUser?.uid != user.uid) {
                                        busy = false
                                        status = "La sesión cambió. Vuelve a ingresar."
                                    } else user.updatePassword(newPassword)
                                        .addOnSuccessListener {
                                            busy = false
                                            currentPassword = ""
                                            password = ""
                                            confirmation = ""
                                            // A successful update collapses the form, but the
                                            // status stays visible because it is drawn outside the
                                            // expanded block.
                                            expanded = false
                                            status = "Contraseña actualizada. Usa la nueva contraseña en tu próximo ingreso."
                                        }
                                        .addOnFailureListener {
                                            busy = false
                                            status = "No se pudo actualizar. Revisa la conexión y vuelve a intentarlo."
                                        }
                                }
                                .addOnFailureListener {
                                    busy = false
                                    status = "No se pudo comprobar la contraseña actual. Revísala y comprueba tu conexión."
                                }
                        }
                    }
                }
            ) { Text(if (busy) "Comprobando…" else "Guardar nueva contraseña") }
        }
        if (status.isNotEmpty()) Text(status)
    }
}
