/*
 * Jetpack Compose screens for a clinic app: a dashboard of module tiles and cards, a
 * clinical-notes editor, a patient-facing portal and a body-evolution card with its full-screen
 * window. Every screen reads per-patient JSON arrays from the CLOUD_PREFS shared preferences under
 * keys such as "<patient>:notes", ":weight", ":sports" and ":isak". Only ClinicalNotes writes,
 * through its save button and updateClinicalNote. Remembered reads are keyed on
 * CloudSession.revision, so bumping it makes them re-read storage. AvatarEvolution instead watches
 * its key with a preferences listener. Navigation leaves the file through string ids passed to
 * onOpen or through BackHandler callbacks.
 */
package com.fenvidor.solucionesmedicas

import android.content.Context
import android.content.SharedPreferences
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.LocalDate
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun ReferenceDashboard(onOpen: (String) -> Unit) {
    // Eight tiles are built, exactly enough for four rows of two; changing this count without
    // changing the items(4) count below drops tiles or leaves a row short. The list is rebuilt on
    // every composition.
    val tiles = listOf(
        ModuleTile("Expediente", "Historia clínica", "▤", Color(0xFF268BE0)),
        ModuleTile("ISAK", "Antropometría", "◉", Color(0xFF079CA4)),
        ModuleTile("Alimentación", "Guía del médico", "✦", Color(0xFFD6504C)),
        ModuleTile("Pacientes", "Fichas y controles", "●", Color(0xFF8250C9)),
        ModuleTile("Pediatría", "Controles pediátricos", "+", Color(0xFFD23F78)),
        ModuleTile("Deportistas", "Rendimiento", "↗", Color(0xFF288C41)),
        ModuleTile("Pagos", "Cobros y recordatorios", "$", Color(0xFFBC7313)),
        ModuleTile("Semaglutide / Tirzepatida", "Dosis y próximas aplicaciones", "+", Color(0xFF3476B7)),
    )
    // Every card reports a plain string through onOpen, and the caller routes on it, so these
    // strings must match the names the caller expects, such as "Pacientes", "Deportistas" and
    // "analytics".
    LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            Column {
                Text("Control clínico · Clínica Ejemplo", color = Color(0xFF22C55E), fontWeight = FontWeight.Bold, fontSize = 32.sp)
                Text("Evaluación antropométrica, alimentación y seguimiento por citas", color = Color(0xFF334155), fontSize = 17.sp)
            }
        }
        // Two tiles per row, then the sections that have no tile.
        items(4, itemContent = referenceDashboardRowItem(tiles, onOpen))
        item(content = referenceDashboardOutlinedRow(onOpen))
        item(content = referenceDashboardCitasButton(onOpen))
        item {
            // Clicking this summary card opens the same "Pacientes" destination as the tile with
            // that name.
            Card(Modifier.fillMaxWidth().clickable { onOpen("Pacientes") }, colors = CardDefaults.cardColors(containerColor = Color.White), shape = RoundedCornerShape(14.dp)) {
                Column(Modifier.padding(20.dp)) {
                    Text("Especialidades más consultadas", fontWeight = FontWeight.Bold, fontSize = 18.sp)
                    Text("Ortomolecular", color = Color(0xFF16A34A))
                    Text("Nutrición", color = Color(0xFF16A34A))
                    Text("Alimentación", color = Color(0xFF16A34A))
                }
            }
        }
        item {
            Card(Modifier.fillMaxWidth().clickable { onOpen("Deportistas") }, colors = CardDefaults.cardColors(containerColor = Color.White), shape = RoundedCornerShape(10.dp)) {
                Column(Modifier.padding(18.dp)) { Text("Gestión integral deportiva", color = Color(0xFF2563EB), fontWeight = FontWeight.Bold, fontSize = 17.sp) }
            }
        }
        item {
            // Lowercase "analytics" is the only destination here that is not also a tile title.
            Card(Modifier.fillMaxWidth().clickable { onOpen("analytics") }, colors = CardDefaults.cardColors(containerColor = Color.White), shape = RoundedCornerShape(10.dp)) {
                Row(Modifier.padding(18.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    Text("♙", color = Color(0xFF2563EB), fontSize = 28.sp)
                    Column {
                        Text("Análisis predictivo", color = Color(0xFF2563EB), fontWeight = FontWeight.Bold, fontSize = 17.sp)
                        Text("Próxima adiposidad estimada", color = Color(0xFF334155), fontSize = 15.sp)
                    }
                }
            }
        }
        item { Text("Asistente deportivo disponible · Guía portátil en anexos", color = Color(0xFF64748B), fontSize = 15.sp) }
    }
}

@Composable
fun ClinicalNotes(patient: String) {
    val context = LocalContext.current
    // The preferences handle is remembered so recomposition does not ask the context for it again.
    val prefs = remember { context.getSharedPreferences(CLOUD_PREFS, Context.MODE_PRIVATE) }
    val key = "$patient:notes"
    val revision = CloudSession.revision
    // The array is re-read when the patient key or CloudSession.revision changes, so a revision
    // bump shows notes stored elsewhere. Malformed or missing JSON falls back to an empty array,
    // so a bad stored value shows no notes instead of failing.
    var notes by remember(key, revision) { mutableStateOf(runCatching { JSONArray(prefs.getString(key, "[]")) }.getOrDefault(JSONArray())) }
    // Draft text and dialog state are keyed only on the patient, so a revision bump keeps an
    // unsaved draft and an open dialog.
    var text by remember(key) { mutableStateOf("") }
    var editToken by remember(key) { mutableStateOf<String?>(null) }
    var editText by remember(key) { mutableStateOf("") }
    var deleteToken by remember(key) { mutableStateOf<String?>(null) }
    // Read at composition time; both dialogs below and updateClinicalNote check the role again
    // before writing.
    val canEdit = CloudSession.isDoctor()
    Card(colors = CardDefaults.cardColors(containerColor = Color.White), shape = RoundedCornerShape(20.dp)) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Notas de evolución", fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
            if (canEdit) {
                // Input is capped at 10,000 characters; pasted text longer than that is cut, not
                // rejected.
                OutlinedTextField(text, { text = it.take(10_000) }, label = { Text("Nota clínica") }, modifier = Modifier.fillMaxWidth())
                Button(onClick = {
                    if (text.isNotBlank() && CloudSession.isDoctor()) {
                        // A copy is made through toString instead of calling put on the array held
                        // in state, so state receives a new object and recomposes. Each note gets
                        // a random UUID id, the local date and the trimmed text.
                        val next = JSONArray(notes.toString()).put(JSONObject()
                            .put("id", UUID.randomUUID().toString())
                            .put("date", LocalDate.now().toString())
                            .put("text", text.trim()))
                        // apply() writes asynchronously, so the in-memory notes value is updated
                        // directly instead of read back from storage.
                        prefs.edit().putString(key, next.toString()).apply(); notes = next; text = ""
                    }
                }, enabled = text.isNotBlank()) { Text("Guardar nota") }
            }
            // Notes are appended at the end when saved, so walking the indices backwards lists
            // them newest first.
            for (index in notes.length() - 1 downTo 0) {
                val note = notes.optJSONObject(index) ?: continue
                // The token is computed from the raw array index, the same way updateClinicalNote
                // computes it, so a legacy note without an id can still be matched when the dialog
                // is confirmed.
                val token = note.noteToken(index)
                Text(note.optString("date"), fontWeight = FontWeight.Bold)
                Text(note.optString("text"))
                if (note.has("editedAt")) Text("Nota editada", style = MaterialTheme.typography.bodySmall)
                if (canEdit) Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    TextButton({ editToken = token; editText = note.optString("text") }) { Text("Editar") }
                    TextButton({ deleteToken = token }) { Text("Eliminar") }
                }
                HorizontalDivider()
            }
        }
    }
    // Both dialogs only hold a token. The matching note is looked up again on confirm, so if
    // storage changed and no note has that token, nothing is replaced or removed.
    if (editToken != null && canEdit) AlertDialog(
        onDismissRequest = { editToken = null },
        confirmButton = { TextButton({ editToken?.let { token -> notes.updateClinicalNote(prefs, key, token, editText)?.let { notes = it } }; editToken = null }, enabled = editText.isNotBlank()) { Text("Guardar") } },
        dismissButton = { TextButton({ editToken = null }) { Text("Cancelar") } },
        title = { Text("Editar nota clínica") },
        text = { OutlinedTextField(editText, { editText = it.take(10_000) }, modifier = Modifier.fillMaxWidth().heightIn(max = 320.dp), label = { Text("Nota") }, minLines = 4) }
    )
    if (deleteToken != null && canEdit) AlertDialog(
        onDismissRequest = { deleteToken = null },
        confirmButton = { TextButton({ deleteToken?.let { token -> notes.updateClinicalNote(prefs, key, token, null)?.let { notes = it } }; deleteToken = null }) { Text("Eliminar") } },
        dismissButton = { TextButton({ deleteToken = null }) { Text("Cancelar") } },
        title = { Text("Eliminar nota clínica") },
        text = { Text("Esta acción no se puede deshacer.") }
    )
}

/**
 * Notes with an id use it. A note without one gets "legacy:<index>:<its JSON>", so two identical
 * legacy notes still differ by position, and the token breaks if the note moves.
 */
private fun JSONObject.noteToken(index: Int): String = optString("id").ifBlank { "legacy:$index:$this" }

// Replaces (or removes, when replacement is null) the note matching token; returns the stored array.
private fun JSONArray.updateClinicalNote(prefs: SharedPreferences, key: String, token: String, replacement: String?): JSONArray? {
    // Non-doctors get null and nothing is written.
    if (!CloudSession.isDoctor()) return null
    val updated = JSONArray()
    // Indices are counted over the raw array, including entries that are not objects, so they line
    // up with the indices ClinicalNotes used to build tokens.
    for (index in 0 until length()) {
        val note = optJSONObject(index) ?: continue
        if (note.noteToken(index) != token) {
            updated.put(note)
        } else if (replacement != null) {
            val copy = JSONObject(note.toString())
            updated.put(copy.put("id", note.optString("id").ifBlank { UUID.randomUUID().toString() })
                .put("text", replacement.trim())
                .put("editedAt", Instant.now().toString()))
        }
    }
    // Entries that are not objects are skipped above, so rewriting the array also discards them.
    prefs.edit().putString(key, updated.toString()).apply()
    return updated
}

@Composable
fun PatientPortal(patient: Patient) {
    val prefs = LocalContext.current.getSharedPreferences(CLOUD_PREFS, Context.MODE_PRIVATE)
    // Both full-screen flags reset when a different patient is shown.
    var showSports by remember(patient.id) { mutableStateOf(false) }
    var showIsak by remember(patient.id) { mutableStateOf(false) }
    val revision = CloudSession.revision
    // This asks only whether at least one ISAK record exists; unreadable JSON counts as none, so
    // the entry card stays hidden.
    val hasIsak = remember(patient.id, revision) { runCatching { JSONArray(prefs.getString("${patient.id}:isak", "[]")).length() > 0 }.getOrDefault(false) }
    // The ISAK view is checked before the sports view. Each replaces the whole portal, and its
    // BackHandler sends the system back gesture to the portal instead of the previous screen.
    if (showIsak) {
        BackHandler { showIsak = false }
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            TextButton(onClick = { showIsak = false }) { Text("← Volver al portal") }
            Text("Mis evaluaciones antropométricas", style = MaterialTheme.typography.titleLarge)
            // weight(1f) gives the panel the height left under the header, so a panel that fills
            // its height is bounded.
            Box(Modifier.weight(1f), Alignment.TopStart) { IsakPanel(patient.id) }
        }
        return
    }
    if (showSports) {
        BackHandler { showSports = false }
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            TextButton(onClick = { showSports = false }) { Text("← Volver al portal") }
            Text("Mi seguimiento deportivo", style = MaterialTheme.typography.titleLarge)
            Box(Modifier.weight(1f), Alignment.TopStart) { SportsPanel(patient.id) }
        }
        return
    }
    val measurements = JSONArray(prefs.getString("${patient.id}:weight", "[]"))
    // Sorting by the date string gives chronological order only because ISO yyyy-MM-dd strings
    // sort in the same order as the dates.
    val ordered = (0 until measurements.length()).map { measurements.getJSONObject(it) }.sortedBy { it.getString("date") }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        item {
            Card(colors = CardDefaults.cardColors(containerColor = Color(0xFFF0FDF4))) { Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Cuenta directa del paciente", color = Color(0xFF16A34A), fontWeight = FontWeight.Bold)
                Text(patient.specialty, fontSize = 30.sp, fontWeight = FontWeight.Bold)
                Text("Diagnóstico: ${patient.diagnosis}", color = Color(0xFF334155))
                Text("Evaluación programada: ${patient.nextAssessment}", color = Color(0xFF64748B))
            } }
        }
        item { AvatarEvolution(patient.id) }
        item { ClinicalNotes(patient.id) }
        item {
            Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color.White), shape = RoundedCornerShape(22.dp)) {
                Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Mis notas de evolución", fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
                    if (ordered.isEmpty()) Text("Todavía no tienes registros cargados por tu médico.", color = Color(0xFF64748B))
                    // Keeps the four latest records and shows them newest first; from sorted dates
                    // a,b,c,d,e it shows e,d,c,b. A weight of 72.46 shows as "72.5", with the
                    // decimal mark taken from the default locale.
                    ordered.takeLast(4).reversed().forEach { measurement ->
                        HorizontalDivider()
                        Text(measurement.getString("date"), fontWeight = FontWeight.Bold)
                        Text("Progreso registrado: ${"%.1f".format(measurement.getDouble("weight"))} kg")
                        Text("Seguimiento autorizado por ${patient.physician}", color = Color(0xFF64748B), fontSize = 13.sp)
                    }
                } 
            }
        }
        item { Text("Médico responsable: ${patient.physician}", color = Color(0xFF334155)) }
        // What the doctor published: the monthly guide with its photos, the labs, appointments and payments.
        item { MonthlyGuide(patient, false) }
        item { LabsPanel(patient.id, false) }
        item { PatientAppointmentsPayments(patient.id) }
        // The card appears whenever the stored string differs from "[]" exactly, so a missing key
        // hides it. Any other stored text, even whitespace or an empty array written differently,
        // shows it.
        if (prefs.getString("${patient.id}:sports", "[]") != "[]") item { Card(Modifier.fillMaxWidth().clickable { showSports = true }, colors = CardDefaults.cardColors(containerColor = Color(0xFFDBEAFE)), shape = RoundedCornerShape(22.dp)) { Column(Modifier.padding(18.dp)) {
            Text("Seguimiento deportivo", fontWeight = FontWeight.Bold, color = Color(0xFF1D4ED8))
            Text("Ver mi aptitud por deporte y recomendaciones del profesional.", color = Color(0xFF334155))
        } } }
        if (hasIsak) item { Card(Modifier.fillMaxWidth().clickable { showIsak = true }, colors = CardDefaults.cardColors(containerColor = Color(0xFFDCFCE7)), shape = RoundedCornerShape(22.dp)) { Column(Modifier.padding(18.dp)) {
            Text("Mis evaluaciones antropométricas", fontWeight = FontWeight.Bold, color = Color(0xFF15803D))
            Text("Consultar mediciones ISAK, niveles y recomendaciones.", color = Color(0xFF334155))
        } } }
        item { Text("Los cambios de dosis, objetivos y notas se actualizan automáticamente desde el profesional asignado.", color = Color(0xFF64748B)) }
    }
}

@Composable
fun AvatarEvolution(patient: String, showCurve: Boolean = true) {
    val prefs = LocalContext.current.getSharedPreferences(CLOUD_PREFS, Context.MODE_PRIVATE)
    val key = "$patient:weight"
    // The raw string is state so the listener below can replace it and trigger recomposition;
    // parsing happens on every recomposition from this string.
    var raw by remember(key) { mutableStateOf(prefs.getString(key, "[]") ?: "[]") }
    // The listener is registered for as long as this composable is shown and re-registered if the
    // patient key changes. It ignores other keys, so weight records written elsewhere refresh this
    // card without a revision bump.
    DisposableEffect(prefs, key) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, changed ->
            if (changed == key) raw = prefs.getString(key, "[]") ?: "[]"
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    val array = JSONArray(raw)
    val rows = (0 until array.length()).map { array.getJSONObject(it) }
    // Dates must parse as ISO local dates or the card fails. Only the last three entries returned
    // by weightMeasurements reach the curve, while the text list below shows up to four.
    val values = weightMeasurements(rows.map { LocalDate.parse(it.getString("date")) to it.getDouble("weight") }).takeLast(3)
    Card(colors = CardDefaults.cardColors(containerColor = Color.White), shape = RoundedCornerShape(22.dp)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Evolución corporal", fontWeight = FontWeight.Bold)
            Text("Se actualiza automáticamente al registrar peso", color = Color(0xFF64748B))
            ShadedAvatar()
            if (showCurve) WeeklyCurve(values)
            if (rows.isEmpty()) Text("Sin datos registrados todavía.", color = Color(0xFF64748B))
            else rows.sortedBy { it.getString("date") }.takeLast(4).reversed().forEach {
                Text("${it.getString("date")} · ${"%.1f".format(it.getDouble("weight"))} kg", color = Color(0xFF475569))
            }
        }
    }
}

@Composable private fun ShadedAvatar() {
    // Every coordinate is a fraction of the canvas width or height, so the figure scales with the
    // available width inside a fixed 200 dp height.
    Canvas(Modifier.fillMaxWidth().height(200.dp)) {
        val w = size.width
        val h = size.height
        val cx = w / 2f
        // horizontalGradient with default bounds spans the whole canvas width, not each shape.
        // Every part therefore shows the slice under it: the torso centred on cx is lightest in
        // the middle, while the arms near the edges come out darker.
        val skinBrush = Brush.horizontalGradient(listOf(Color(0xFFB17B5B), Color(0xFFF0C5A5), Color(0xFFB98564)))
        val shirtBrush = Brush.horizontalGradient(listOf(Color(0xFF146778), Color(0xFF67BFCE), Color(0xFF1C7B8D)))
        val pantsBrush = Brush.horizontalGradient(listOf(Color(0xFF394657), Color(0xFF8B96A5), Color(0xFF465366)))
        // Shapes are painted in order, each over the last: floor shadow, head, neck, torso, arms,
        // legs, then shoes.
        drawOval(Color(0xFFDEE5EB), topLeft = Offset(cx - w * .30f, h * .93f), size = Size(w * .60f, h * .045f))
        // With w = 400 the head oval starts at 200 - 48 = 152 and is 96 wide, so it spans 152 to
        // 248, centred on cx = 200.
        drawOval(skinBrush, topLeft = Offset(cx - w * .12f, h * .04f), size = Size(w * .24f, h * .15f))
        drawRoundRect(skinBrush, topLeft = Offset(cx - w * .05f, h * .18f), size = Size(w * .10f, h * .06f), cornerRadius = CornerRadius(7f, 7f))
        drawRoundRect(shirtBrush, topLeft = Offset(cx - w * .23f, h * .23f), size = Size(w * .46f, h * .34f), cornerRadius = CornerRadius(w * .12f, w * .12f))
        // The arms span cx ± 0.23w to cx ± 0.31w, starting at the torso's side edges, which also
        // sit at cx ± 0.23w.
        drawRoundRect(skinBrush, topLeft = Offset(cx - w * .31f, h * .28f), size = Size(w * .08f, h * .31f), cornerRadius = CornerRadius(w * .04f, w * .04f))
        drawRoundRect(skinBrush, topLeft = Offset(cx + w * .23f, h * .28f), size = Size(w * .08f, h * .31f), cornerRadius = CornerRadius(w * .04f, w * .04f))
        // The legs start at 0.54h, above where the torso ends at 0.57h, and are drawn after it, so
        // they cover the torso's bottom edge.
        drawRoundRect(pantsBrush, topLeft = Offset(cx - w * .20f, h * .54f), size = Size(w * .18f, h * .37f), cornerRadius = CornerRadius(w * .06f, w * .06f))
        drawRoundRect(pantsBrush, topLeft = Offset(cx + w * .02f, h * .54f), size = Size(w * .18f, h * .37f), cornerRadius = CornerRadius(w * .06f, w * .06f))
        drawOval(Color(0xFFDFE8F0), topLeft = Offset(cx - w * .23f, h * .88f), size = Size(w * .23f, h * .07f))
        drawOval(Color(0xFFDFE8F0), topLeft = Offset(cx + w * .01f, h * .88f), size = Size(w * .23f, h * .07f))
    }
}

@Composable fun WeeklyCurve(weeks: List<Pair<LocalDate, Double>>) {
    // It passes the dated weights through unchanged; the chart decides how they are drawn.
    WeightTrendChart(weeks)
}

@Composable
fun EvolutionWindow(patient: Patient, onBack: () -> Unit) {
    // The system back gesture calls the same onBack as the on-screen button, so both leave the
    // window the same way.
    BackHandler(onBack = onBack)
    Scaffold(containerColor = Color(0xFFF1F6FB)) { padding ->
        Column(Modifier.padding(padding).padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            TextButton(onClick = onBack) { Text("← Volver") }
            Text("Evolución corporal 3D", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
            Text(patient.name, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(12.dp))
            // The same two composables as in the patient portal are reused, keyed on patient.id.
            // Both therefore read and write the same preference keys, and a note saved here shows
            // there after a recomposition or revision bump.
            LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                item { AvatarEvolution(patient.id) }
                item { ClinicalNotes(patient.id) }
            }
        }
    }
}
