/*
 * Shows the sign-in screen, where the user picks a doctor or patient role, signs in to Firebase
 * with email and password, and passes an authorization check before one of the two navigation
 * callbacks runs. All screen state lives in remembered Compose variables. The `busy` flag is
 * raised before each async Firebase call and lowered in that call's callbacks, and it disables the
 * action buttons meanwhile. Doctors are checked through `CloudSession.authorizeDoctor`. Patients
 * are checked against their `patientAccess` document on the server, and only then is the local
 * session state cleared and handed over. A password-reset dialog and an optional biometric
 * shortcut are also offered.
 */
package com.fenvidor.solucionesmedicas

import android.content.Context
import android.util.Patterns
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import androidx.work.WorkManager
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.google.firebase.firestore.Source

/**
 * `onDoctor` and `onPatient` are called only after the matching checks succeed. The screen itself
 * never navigates.
 */
@Composable
fun RoleLogin(onDoctor: () -> Unit, onPatient: () -> Unit) {
    val context = LocalContext.current
    // An empty string hides the credentials card. The labels "Médico" and "Paciente" are compared
    // literally further down, so renaming them on the buttons would also change the branching.
    var role by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // `email` and `password` belong to this screen rather than to one role, so text typed under
    // one role is still there after switching to the other.
    var doctorCode by remember { mutableStateOf("") }
    var cedula by remember { mutableStateOf("") }
    // `error` is shared by the biometric path and the password path. It appears under the
    // biometric button only while no role is chosen, and inside the card otherwise.
    var error by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // `recover` opens the reset dialog. `recoveryBusy` marks a reset request in flight, and
    // `recoveryStatus` holds the message shown under the field.
    var recover by remember { mutableStateOf(false) }
    var recoveryEmail by remember { mutableStateOf("") }
    var recoveryBusy by remember { mutableStateOf(false) }
    var recoveryStatus by remember { mutableStateOf("") }
    // Dismissing the dialog is ignored while a request is pending, so it stays open until the
    // success or failure listener writes the status.
    if (recover) AlertDialog(
        onDismissRequest = { if (!recoveryBusy) recover = false },
        confirmButton = {
            TextButton(
                enabled = !recoveryBusy && recoveryEmail.isNotBlank(),
                onClick = {
                    val value = recoveryEmail.trim()
                    if (!Patterns.EMAIL_ADDRESS.matcher(value).matches() || value.endsWith("@pacientes.cyv.invalid", true)) {
                        recoveryStatus = "Escribe un correo válido de la cuenta médica."
                        return@TextButton
                    }
                    recoveryBusy = true
                    recoveryStatus = ""
                    CloudSession.auth.setLanguageCode("es")
                    CloudSession.auth.sendPasswordResetEmail(value)
                        .addOnSuccessListener {
                            recoveryBusy = false
                            // Success shows the same text as the invalid-user failure below, so
                            // the dialog never reveals whether an account exists for the address.
                            recoveryStatus = "Si el correo corresponde a una cuenta, recibirás el enlace. Revisa también correo no deseado."
                        }
                        .addOnFailureListener { failure ->
                            recoveryBusy = false
                            // The exception type selects the message. Any failure type not listed
                            // falls through to the generic text.
                            recoveryStatus = when (failure) {
                                is FirebaseNetworkException -> "No se pudo conectar. Revisa tu conexión e inténtalo de nuevo."
                                is FirebaseTooManyRequestsException -> "Espera unos minutos antes de volver a intentarlo."
                                is FirebaseAuthInvalidUserException -> "Si el correo corresponde a una cuenta, recibirás el enlace. Revisa también correo no deseado."
                                else -> "No se pudo solicitar el enlace. Revisa el correo e inténtalo de nuevo."
                            }
                        }
                }
            ) { Text(if (recoveryBusy) "Enviando…" else "Enviar") }
        },
        dismissButton = { TextButton(enabled = !recoveryBusy, onClick = { recover = false }) { Text("Cerrar") } },
        title = { Text("Recuperar contraseña") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The request goes to the address typed here, which starts out filled from the
                // doctor email field when the dialog is opened.
                Text("Escribe el correo de tu cuenta para solicitar un enlace de recuperación.")
                // Each edit caps the input at 254 characters and clears any earlier status, so a
                // stale result never sits beside a changed address.
                OutlinedTextField(
                    value = recoveryEmail,
                    onValueChange = { recoveryEmail = it.take(254); recoveryStatus = "" },
                    enabled = !recoveryBusy,
                    label = { Text("Correo") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                // The status line takes no space until a request or a validation step has produced
                // a message.
                if (recoveryStatus.isNotBlank()) Text(recoveryStatus)
            }
        }
    )

    // A full-screen gradient sits behind the content column, which is centered inside it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(Color(0xFFDCEBFF), Color(0xFFE1F6EF), Color(0xFFEFE3FC))
                )
            ),
        contentAlignment = Alignment.TopStart
    ) {
        // The column is limited to 480dp and scrolls vertically, so the form stays reachable on
        // short screens.
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .widthIn(max = 480.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Image(
                painter = painterResource(id = R.drawable.cv_logo),
                contentDescription = "Logo C & V",
                modifier = Modifier.size(84.dp)
            )
            Text("C & V", style = MaterialTheme.typography.displaySmall, color = Color(0xFF245F9E), fontWeight = FontWeight.Black)
            Text("SOLUCIONES MÉDICAS", color = Color(0xFF245F9E), fontWeight = FontWeight.Bold)
            Text("V0.25 · Cuentas médicas independientes", style = MaterialTheme.typography.bodySmall)
            // The biometric button appears only when `BiometricAccess.enabled(context)` returns
            // true.
            if (BiometricAccess.enabled(context)) {
                Button(onClick = {
                    busy = true
                    error = ""
                    BiometricAccess.prompt(context as FragmentActivity, false) { result ->
                        busy = false
                        // A null result counts as success and goes straight to `onDoctor`. Any
                        // non-null string is shown as the error. This path does not call
                        // `authorizeDoctor` here.
                        if (result == null) onDoctor() else error = result
                    }
                }, enabled = !busy, modifier = Modifier.fillMaxWidth().heightIn(min = 58.dp)) { Text("Ingresar con biometría") }
                // This shows only while no role is chosen, because after that the card's own error
                // line takes over and this one is hidden.
                if (error.isNotBlank() && role.isBlank()) Text(error, color = MaterialTheme.colorScheme.error)
            }
            Text("Elige tu acceso", style = MaterialTheme.typography.titleLarge)
            // Choosing a role clears the previous error but keeps the typed fields.
            Button(
                onClick = { role = "Médico"; error = "" },
                enabled = !busy,
                shape = RoundedCornerShape(18.dp),
                modifier = Modifier.fillMaxWidth().heightIn(min = 58.dp)
            ) { Text("Soy médico") }
            Button(
                onClick = { role = "Paciente"; error = "" },
                enabled = !busy,
                shape = RoundedCornerShape(18.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF078879)),
                modifier = Modifier.fillMaxWidth().heightIn(min = 58.dp)
            ) { Text("Soy paciente") }
            if (role.isNotEmpty()) {
                Card(
                    shape = RoundedCornerShape(24.dp),
                    colors = CardDefaults.cardColors(containerColor = Color.White.copy(alpha = .94f))
                ) {
                    Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text("Acceso $role", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                        // Doctors sign in with their own email. Patients provide a cédula and an
                        // optional doctor code, from which the login email is built.
                        if (role == "Médico") {
                            OutlinedTextField(email, { email = it }, label = { Text("Correo del médico") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                            OutlinedTextField(password, { password = it }, label = { Text("Contraseña médica") }, visualTransformation = PasswordVisualTransformation(), singleLine = true, modifier = Modifier.fillMaxWidth())
                        } else {
                            // Non-digits are dropped and input is cut at 10 characters. For
                            // example, "17-1234-5678" becomes "1712345678", which passes the
                            // exactly-10 check on submit.
                            OutlinedTextField(cedula, { cedula = it.filter(Char::isDigit).take(10) }, label = { Text("Cédula del paciente") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                            // Input is trimmed and capped at 128 characters. A blank value is
                            // replaced by `CLINIC_OWNER_UID` at submit time.
                            OutlinedTextField(doctorCode, { doctorCode = it.trim().take(128) }, label = { Text("Código del médico (si lo conoces)") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                            OutlinedTextField(password, { password = it }, label = { Text("Contraseña provisional") }, visualTransformation = PasswordVisualTransformation(), singleLine = true, modifier = Modifier.fillMaxWidth())
                        }
                        // Only doctors get self-service reset, with the dialog prefilled from the
                        // email field. Patients are told to contact their doctor instead.
                        if (role == "Médico") TextButton(
                            enabled = !busy,
                            onClick = { recoveryEmail = email.trim(); recoveryStatus = ""; recover = true }
                        ) { Text("¿Olvidaste tu contraseña?") } else Text("Si olvidaste tu contraseña, comunícate con tu médico. Este acceso utiliza tu cédula.", style = MaterialTheme.typography.bodySmall)
                        // Validation and sign-in failures for both roles show here.
                        if (error.isNotEmpty()) Text(error, color = MaterialTheme.colorScheme.error)
                        Button(
                            onClick = {
                                error = ""
                                if (password.length < 6 || (role == "Médico" && email.isBlank()) || (role == "Paciente" && cedula.length != 10)) {
                                    error = "Completa los datos. La contraseña debe tener al menos 6 caracteres."
                                    return@Button
                                }
                                busy = true
                                // Without a doctor code, patients fall back to the built-in default code.
                                val loginEmail = if (role == "Médico") email.trim() else patientLoginEmail(cedula, doctorCode.ifBlank { CLINIC_OWNER_UID })
                                CloudSession.auth.signInWithEmailAndPassword(loginEmail, password)
                                    .addOnSuccessListener { result ->
                                        if (role == "Médico") {
                                            // The signed-in user's uid is passed for
                                            // authorization. `busy` is cleared only in that
                                            // callback, so the button stays disabled until the
                                            // decision arrives.
                                            val doctorUid = result.user!!.uid
                                            CloudSession.authorizeDoctor(context, doctorUid) { denied ->
                                                busy = false
                                                // A denial signs the user out again, so a rejected
                                                // doctor account does not stay signed in, and the
                                                // reason is shown.
                                                if (denied == null) onDoctor() else { CloudSession.auth.signOut(); error = denied }
                                            }
                                        } else {
                                            // `Source.SERVER` forces a server read instead of a
                                            // cached copy. If the server cannot be reached, the
                                            // failure listener below signs the user out.
                                            CloudSession.db.collection("patientAccess").document(result.user!!.uid).get(Source.SERVER)
                                                .addOnSuccessListener { access ->
                                                    busy = false
                                                    val configuredDoctor = access.getString("doctorUid")
                                                    // Access is refused if `doctorUid` is missing or
                                                    // blank, equals the patient's own uid, or if
                                                    // `patientId` differs from the uid. For example, a
                                                    // document with `patientId` "u1" read by user "u2"
                                                    // is rejected.
                                                    if (configuredDoctor.isNullOrBlank() || configuredDoctor == result.user!!.uid || access.getString("patientId") != result.user!!.uid) {
                                                        CloudSession.auth.signOut()
                                                        error = "Tu médico aún no habilitó tu expediente."
                                                    } else {
                                                        // Before the patient session starts, biometric login
                                                        // is disabled, all WorkManager work is cancelled and
                                                        // `CLOUD_PREFS` is wiped. `commit()` writes
                                                        // synchronously, so the prefs are already empty when
                                                        // `authorizePatient` runs.
                                                        BiometricAccess.disable(context)
                                                        WorkManager.getInstance(context).cancelAllWork()
                                                        context.getSharedPreferences(CLOUD_PREFS, Context.MODE_PRIVATE).edit().clear().commit()
                                                        // The `!!` cannot fail here, because the check above
                                                        // has already rejected a null or blank `doctorUid`.
                                                        CloudSession.authorizePatient(context, result.user!!.uid, access.getString("doctorUid")!!)
                                                        onPatient()
                                                    }
                                                }
                                                .addOnFailureListener { busy = false; CloudSession.auth.signOut(); error = "No se pudo comprobar el acceso. Revisa conexión y reglas de Firebase." }
                                        }
                                    }
                                    .addOnFailureListener { busy = false; error = "No se pudo ingresar. Verifica las credenciales, conexión y que Correo/Contraseña esté habilitado en Firebase." }
                            },
                            enabled = !busy,
                            modifier = Modifier.fillMaxWidth().heightIn(min = 58.dp)
                        ) { Text(if (busy) "Verificando…" else "Ingresar") }
                    }
                }
            }
            // This footer is shown whichever role is chosen, below the card.
            Text(
                "Cada médico administra únicamente sus propios pacientes. Los pacientes de médicos adicionales necesitan también el código de su consulta.",
                style = MaterialTheme.typography.bodySmall,
                color = Color(0xFF42566D)
            )
        }
    }
}
