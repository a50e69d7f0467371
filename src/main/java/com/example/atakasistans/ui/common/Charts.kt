/*
 * Draws a ring chart of ChartSlice values with a centred caption, plus a matching legend. Both
 * take the same slice list. The ring scales each non-negative value to its share of 360 degrees,
 * while the legend prints the raw value.
 */
package com.example.atakasistans.ui.common

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Halka grafik: dilimler saat 12'den saat yönünde çizilir, ortada değer ve etiket.
 * Toplam sıfırsa (veya dilim yoksa) gri bir halka çizilir.
 */
@Composable
fun DonutChart(slices: List<ChartSlice>, centerValue: String, centerLabel: String) {
    // Negative values are treated as zero so they cannot shrink the other slices.
    val total = slices.sumOf { it.value.coerceAtLeast(0f).toDouble() }.toFloat()
    val emptyColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.12f)
    Box(Modifier.size(120.dp), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            // The ring is 16 dp thick inside the 120 dp box. The arc box is 120 − 16 = 104 dp
            // across, so the stroke's outer edge just touches the canvas edges.
            val strokeWidth = 16.dp.toPx()
            // The arc is inset by half the stroke so the ring stays inside the canvas.
            val topLeft = Offset(strokeWidth / 2, strokeWidth / 2)
            val arcSize = Size(size.width - strokeWidth, size.height - strokeWidth)
            val stroke = Stroke(width = strokeWidth)
            // A total of zero or less means no slice has a share, so a full grey ring is drawn and
            // no division by zero happens.
            if (total <= 0f) {
                drawArc(emptyColor, 0f, 360f, useCenter = false, topLeft = topLeft, size = arcSize, style = stroke)
            } else {
                // In Compose, −90 degrees is 12 o'clock: 0 is 3 o'clock and angles grow clockwise.
                var start = -90f
                // Each sweep is the slice's share of the clamped total. For example, values 3, 1
                // and −2 give a total of 4 and sweeps of 270, 90 and 0 degrees.
                slices.forEach { slice ->
                    val sweep = slice.value.coerceAtLeast(0f) / total * 360f
                    // Zero sweeps are skipped, so they neither draw nor move the start angle.
                    if (sweep > 0f) {
                        drawArc(slice.color, start, sweep, useCenter = false, topLeft = topLeft, size = arcSize, style = stroke)
                        start += sweep
                    }
                }
            }
        }
        // Laid over the canvas in the same Box, so the caption sits centred inside the ring.
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                centerValue,
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge,
            )
            Text(centerLabel, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/** Grafik açıklaması: her dilim için renk noktası, etiket ve değer (tam sayılar ".0" olmadan). */
@Composable
fun ChartLegend(slices: List<ChartSlice>, modifier: Modifier = Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        slices.forEach { slice ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A colour dot in the same colour as the slice's arc.
                Box(Modifier.size(10.dp).clip(CircleShape).background(slice.color))
                Spacer(Modifier.width(8.dp))
                // weight(1f) gives the label the free width and pushes the value to the row's end.
                Text(
                    slice.label,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.weight(1f),
                )
                Spacer(Modifier.width(6.dp))
                // Whole values print with no decimal part, so 3.0 shows as "3" and 2.5 as "2.5".
                // Negative values are shown as given, even though the ring treats them as zero.
                Text(
                    if (slice.value % 1f == 0f) slice.value.toLong().toString() else slice.value.toString(),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
