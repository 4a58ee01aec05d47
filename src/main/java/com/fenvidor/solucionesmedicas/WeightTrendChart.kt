/*
 * Draws a horizontally scrollable line chart of body-weight readings in Jetpack Compose, with
 * summary text above it and a scale note below. The composable first cleans and trims the
 * readings. It then derives a padded kilogram range, which the gridlines, points and footer all
 * share. It sizes a Canvas from the calendar span, and points are placed in proportion to elapsed
 * days. Text on the canvas is drawn with a platform Paint on the native canvas.
 */
package com.fenvidor.solucionesmedicas

import android.graphics.Color as AndroidColor
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

@Composable
fun WeightTrendChart(weeks: List<Pair<LocalDate, Double>>) {
    // Drops non-finite and non-positive weights, orders by date and keeps the latest eight
    // readings; every later step reads only this list.
    val visible = weeks
        .filter { it.second.isFinite() && it.second > 0 }
        .sortedBy { it.first }
        .takeLast(8)
    if (visible.isEmpty()) {
        Text("Sin mediciones registradas."); return
    }

    val minimum = visible.minOf { it.second }
    val maximum = visible.maxOf { it.second }
    // Pads by 20% of the spread, but by at least 1 kg, so a flat series still has height; e.g.
    // 70–80 kg gives padding 2.0, so lower 68 and upper 82, while one 70 kg reading gives 69–71.
    val padding = maxOf(1.0, (maximum - minimum) * .20)
    // Clamped at zero and rounded outward to whole kilograms, which the footer prints as integers;
    // because padding is at least 1, upper minus lower is at least 2, so yFor never divides by
    // zero.
    val lower = kotlin.math.floor((minimum - padding).coerceAtLeast(0.0))
    val upper = kotlin.math.ceil(maximum + padding)
    val dateFormat = DateTimeFormatter.ofPattern("dd/MM")
    val description = visible.joinToString("; ") { "Control del ${it.first}: ${it.second} kg" }
    // Change from the oldest to the newest shown reading; it is printed only when there are at
    // least two readings.
    val change = visible.last().second - visible.first().second
    Text("Último peso registrado: ${"%.1f".format(Locale.getDefault(), visible.last().second)} kg", style = MaterialTheme.typography.titleMedium)
    if (visible.size > 1) {
        Text("Cambio en el periodo mostrado: ${"%+.1f".format(Locale.getDefault(), change)} kg")
    }
    Text(
        "Fechas reales de los controles · promedio si hay varios el mismo día",
        style = MaterialTheme.typography.bodySmall,
    )
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Allows 84 dp per calendar week or per reading, whichever is more, plus 68 dp, and never
        // less than the available width; e.g. two readings 21 days apart give 4 weeks, so 404 dp.
        val calendarWeeks = ChronoUnit.WEEKS.between(
            visible.first().first,
            visible.last().first,
        ).toInt() + 1
        val chartWidth = maxOf(
            maxWidth,
            (calendarWeeks * 84 + 68).dp,
            (visible.size * 84 + 68).dp,
        )
        Box(
            Modifier.horizontalScroll(rememberScrollState()),
            contentAlignment = Alignment.TopStart,
        ) {
            Canvas(
                Modifier
                    .width(chartWidth)
                    .height(260.dp)
                    .semantics { contentDescription = description },
            ) {
            // These margins leave room for the kilogram labels on the left, the weight labels
            // above the points and the date labels below the plot.
            val left = 48.dp.toPx()
            val right = size.width - 32.dp.toPx()
            val top = 42.dp.toPx()
            val bottom = size.height - 52.dp.toPx()
            val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
                textSize = 12.sp.toPx()
                color = AndroidColor.rgb(53, 70, 87)
            }
            // Linear map that puts lower at the bottom edge and upper at the top edge.
            fun yFor(value: Double) = (bottom - ((value - lower) / (upper - lower)).toFloat() * (bottom - top))
            // Coerced to at least one day, so readings that share one date do not divide by zero.
            val span = ChronoUnit.DAYS.between(visible.first().first, visible.last().first).coerceAtLeast(1)
            // A single reading is centred; otherwise x grows with days since the first date, so
            // uneven gaps between readings stay visible.
            fun xFor(date: LocalDate) = if (visible.size == 1) (left + right) / 2 else {
                left + ChronoUnit.DAYS.between(visible.first().first, date) * (right - left) / span
            }
            fun drawLabel(text: String, x: Float, y: Float, align: android.graphics.Paint.Align = android.graphics.Paint.Align.CENTER) {
                paint.textAlign = align
                drawContext.canvas.nativeCanvas.drawText(text, x, y, paint)
            }
            // Five gridlines at quarters of the range; e.g. 68–82 gives 68, 71.5, 75, 78.5 and 82.
            repeat(5) { index ->
                val value = lower + (upper - lower) * index / 4
                val y = yFor(value)
                drawLine(Color(0xFFE2E8F0), Offset(left, y), Offset(right, y), strokeWidth = 1.dp.toPx())
                drawLabel("%.1f".format(Locale.getDefault(), value), left - 8.dp.toPx(), y + 4.dp.toPx(), android.graphics.Paint.Align.RIGHT)
            }
            drawLabel("kg", left - 8.dp.toPx(), top - 16.dp.toPx(), android.graphics.Paint.Align.RIGHT)
            visible.zipWithNext().forEach { (first, second) ->
                drawLine(Color(0xFF2673B8), Offset(xFor(first.first), yFor(first.second)), Offset(xFor(second.first), yFor(second.second)), strokeWidth = 3.dp.toPx())
            }
            visible.forEach { (date, value) ->
                val point = Offset(xFor(date), yFor(value))
                // A white disc under the blue dot separates each point from the line running
                // through it.
                drawCircle(Color.White, 7.dp.toPx(), point)
                drawCircle(Color(0xFF2673B8), 4.5f.dp.toPx(), point)
                // The first and last labels are anchored inward so they do not run past the plot
                // edges.
                val weightAlign = when (date) {
                    visible.first().first -> android.graphics.Paint.Align.LEFT
                    visible.last().first -> android.graphics.Paint.Align.RIGHT
                    else -> android.graphics.Paint.Align.CENTER
                }
                drawLabel("%.1f kg".format(Locale.getDefault(), value), point.x, point.y - 14.dp.toPx(), weightAlign)
                drawLabel(date.format(dateFormat), point.x, bottom + 24.dp.toPx())
            }
            }
        }
    }
    Text(
        "Escala ajustada: ${lower.toInt()}–${upper.toInt()} kg. Cada punto representa una fecha registrada. Desliza el gráfico si hay más fechas.",
        style = MaterialTheme.typography.bodySmall,
    )
}
