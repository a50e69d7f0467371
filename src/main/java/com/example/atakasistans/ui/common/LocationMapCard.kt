/*
 * Shows a card for a single map point given as latitude and longitude. When a reference point is
 * passed, LiveTrackingCard computes the distance between the two with TrackingUtils and shows it
 * and an arrival estimate in two MetricChip tiles; without one it shows a hint line instead. Two
 * buttons below launch ACTION_VIEW intents, one opening a labelled pin through a geo: URI and one
 * starting navigation through a google.navigation: URI. Launch failures are swallowed, so a
 * missing handler app leaves the screen unchanged.
 */
package com.example.atakasistans.ui.common

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Straighten
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.atakasistans.ui.theme.AtakOrange

@Composable
fun LiveTrackingCard(
    cekiciLat: Double,
    cekiciLng: Double,
    referans: Pair<Double, Double>? = null,
    title: String = "Çekici Konumu"
) {
    val context = LocalContext.current
    // The reference pair is destructured as latitude then longitude; km stays null when no
    // reference is given, and that null alone picks the hint branch below.
    val km = referans?.let { (rLat, rLng) ->
        TrackingUtils.distanceKm(cekiciLat, cekiciLng, rLat, rLng)
    }

    AppCard {
        // Başlık
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.LocalShipping, contentDescription = null, tint = AtakOrange)
            Spacer(Modifier.width(8.dp))
            Text(
                title,
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleSmall
            )
        }

        // Metrikler
        if (km != null) {
            Spacer(Modifier.height(12.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Both chips take weight 1f, so they split the row width equally after the 10dp
                // gap between them.
                MetricChip(
                    icon = Icons.Default.Straighten,
                    label = "Mesafe",
                    value = TrackingUtils.formatDistance(km),
                    modifier = Modifier.weight(1f)
                )
                // The arrival estimate is derived from the same km value as the distance chip; no
                // speed or time input reaches this card.
                MetricChip(
                    icon = Icons.Default.Schedule,
                    label = "Tahmini Varış",
                    value = TrackingUtils.formatEta(km),
                    modifier = Modifier.weight(1f)
                )
            }
        } else {
            Spacer(Modifier.height(8.dp))
            Text(
                text = "Çekicinin son paylaştığı konum aşağıdaki butonlarla haritada açılabilir.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }

        // Aksiyonlar
        Spacer(Modifier.height(12.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The outer braces are remember's calculation and the inner braces are the returned
            // click lambda, so a new lambda is built only when a coordinate or the context changes
            // and the button keeps a stable onClick across recompositions.
            val openGeo: () -> Unit = remember(cekiciLat, cekiciLng, context) {
                {
                    // runCatching keeps an exception from startActivity, such as
                    // ActivityNotFoundException when no installed app handles the URI, from
                    // crashing the app; the result is discarded, so the tap simply does nothing.
                    runCatching {
                        // The q parameter repeats the coordinates with a label in parentheses so
                        // map apps drop a named pin; for 41.0 and 29.0 this builds
                        // geo:41.0,29.0?q=41.0,29.0(Çekici).
                        val uri = Uri.parse("geo:$cekiciLat,$cekiciLng?q=$cekiciLat,$cekiciLng(Çekici)")
                        val i = Intent(Intent.ACTION_VIEW, uri)
                        context.startActivity(i)
                    }
                }
            }
            Button(
                onClick = openGeo,
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(
                    containerColor = AtakOrange
                )
            ) { Text("Haritada Aç") }

            val navigate: () -> Unit = remember(cekiciLat, cekiciLng, context) {
                {
                    runCatching {
                        // This scheme asks a handling map app to start turn-by-turn directions to
                        // the point; if no app handles it, the runCatching around it absorbs the
                        // failure.
                        val uri = Uri.parse("google.navigation:q=$cekiciLat,$cekiciLng")
                        val i = Intent(Intent.ACTION_VIEW, uri)
                        context.startActivity(i)
                    }
                }
            }
            OutlinedButton(
                onClick = navigate,
                modifier = Modifier.weight(1f)
            ) { Text("Yol Tarifi") }
        }
    }
}

@Composable
private fun MetricChip(
    icon: ImageVector,
    label: String,
    value: String,
    modifier: Modifier = Modifier
) {
    // Modifier order matters here: clip comes before background so the tint follows the rounded
    // corners, and padding comes after background so the padded area is tinted too.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(AtakOrange.copy(alpha = 0.10f))
            .padding(12.dp)
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // The icon has no content description because the label text beside it already
                // names the metric.
                Icon(icon, contentDescription = null, modifier = Modifier.size(16.dp), tint = AtakOrange)
                Spacer(Modifier.width(6.dp))
                Text(
                    label,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium
                )
            }
            Spacer(Modifier.height(2.dp))
            Text(
                value,
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
        }
    }
}
