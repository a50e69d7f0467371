/*
 * Shared Compose building blocks that give the screens one look: a gradient header bar,
 * full-screen loading and error states, an empty-list message, cards, label-value rows, summary
 * cards, a status pill and a segmented selector. None of them keeps state. Each takes its text,
 * selection and callbacks from the caller and takes its colours from MaterialTheme or the orange
 * theme constants, so a change here shows on every screen that uses it.
 */
package com.example.atakasistans.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.atakasistans.ui.theme.AtakOrange
import com.example.atakasistans.ui.theme.AtakOrangeDark

/**
 * Turuncu degrade üst çubuk: başlık, isteğe bağlı alt başlık ve ikon, geri ve yenile düğmeleri.
 * Düğmeler yalnızca ilgili callback verildiğinde çizilir.
 */
@Composable
fun AtakHeader(
    title: String,
    subtitle: String? = null,
    icon: ImageVector? = null,
    onBack: (() -> Unit)? = null,
    onRefresh: (() -> Unit)? = null,
) {
    // The gradient is drawn behind the status bar too; only the content is pushed below it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Brush.verticalGradient(listOf(AtakOrange, AtakOrangeDark)))
            .statusBarsPadding()
            .heightIn(min = 64.dp)
            .padding(horizontal = 4.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With no back button, a 12 dp spacer keeps the title off the left edge.
        if (onBack != null) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Geri", tint = Color.White)
            }
        } else {
            Spacer(Modifier.width(12.dp))
        }
        if (icon != null) {
            Icon(icon, contentDescription = null, tint = Color.White, modifier = Modifier.size(28.dp))
            Spacer(Modifier.width(10.dp))
        }
        // weight(1f) gives the title column all the free width. This keeps the refresh button at
        // the right end, and long titles are cut with an ellipsis instead of pushing the button
        // out.
        Column(Modifier.weight(1f)) {
            Text(
                title,
                color = Color.White,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A blank subtitle is treated like a missing one, so no empty second line is laid out.
            if (!subtitle.isNullOrBlank()) {
                Text(
                    subtitle,
                    color = Color.White.copy(alpha = 0.85f),
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        if (onRefresh != null) {
            IconButton(onClick = onRefresh) {
                Icon(Icons.Default.Refresh, contentDescription = "Yenile", tint = Color.White)
            }
        }
    }
}

/** Ortada dönen yükleme göstergesi. */
@Composable
fun LoadingBox() {
    // Fills the available space and centres the spinner in it.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = AtakOrange)
    }
}

/** Ortada hata mesajı ve "Tekrar dene" düğmesi. */
@Composable
fun ErrorBox(message: String, onRetry: () -> Unit) {
    // Fills the space the same way as LoadingBox. The 24 dp padding keeps long messages off the
    // edges, and onRetry is called unchanged when the button is pressed.
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                message,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyLarge,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(16.dp))
            Button(onClick = onRetry) { Text("Tekrar dene") }
        }
    }
}

/** Boş liste mesajı; kaydırılan sütunların içinde de çalışsın diye yalnız genişliği doldurur. */
@Composable
fun EmptyBox(message: String) {
    Box(Modifier.fillMaxWidth().padding(vertical = 32.dp), contentAlignment = Alignment.Center) {
        Text(
            message,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
    }
}

/** Yuvarlatılmış, 16.dp iç boşluklu kart. */
@Composable
fun AppCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
    ) {
        // content runs in a ColumnScope, so the caller's children stack vertically inside the 16
        // dp padding.
        Column(Modifier.fillMaxWidth().padding(16.dp), content = content)
    }
}

/** Bölüm başlığı. */
@Composable
fun SectionTitle(text: String) {
    Text(
        text,
        color = MaterialTheme.colorScheme.onSurface,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.padding(top = 4.dp),
    )
}

/** Solda etiket, sağda değer olan satır. */
@Composable
fun InfoRow(label: String, value: String) {
    // Both texts get weight(1f), so label and value each take half the row and wrap inside it. Top
    // alignment keeps their first lines level when one side wraps.
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.Top) {
        Text(
            label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.weight(1f),
        )
        Spacer(Modifier.width(12.dp))
        Text(
            value,
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.End,
            modifier = Modifier.weight(1f),
        )
    }
}

/** Küçük etiketin altında değer. */
@Composable
fun ValueBlock(label: String, value: String) {
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
        Text(value, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyMedium)
    }
}

/** Vurgu renginde büyük değer ve altında etiket olan özet kutusu. */
@Composable
fun StatCard(label: String, value: String, modifier: Modifier = Modifier, accent: Color = AtakOrangeDark) {
    // Unlike AppCard, this card has no elevation and no built-in width, so the caller's modifier
    // sets its size. The background is the accent at 10% alpha, so each accent gives a matching
    // pale tint.
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = accent.copy(alpha = 0.10f)),
    ) {
        Column(Modifier.fillMaxWidth().padding(14.dp)) {
            Text(
                value,
                color = accent,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(2.dp))
            Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
        }
    }
}

/** İkonlu özet kartı: renkli ikon kutusu, değer ve etiket. */
@Composable
fun IconStatCard(label: String, value: String, icon: ImageVector, accent: Color, modifier: Modifier = Modifier) {
    // Same shape and elevation as AppCard, but the width comes only from the caller's modifier.
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
    ) {
        Column(Modifier.fillMaxWidth().padding(14.dp)) {
            // The icon sits on a rounded tile of the accent at 14% alpha and is tinted with the
            // full accent.
            Surface(shape = RoundedCornerShape(10.dp), color = accent.copy(alpha = 0.14f)) {
                Icon(icon, contentDescription = null, tint = accent, modifier = Modifier.padding(8.dp).size(20.dp))
            }
            Spacer(Modifier.height(10.dp))
            Text(
                value,
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Unlike the value, the label may take two lines before it is cut.
            Text(
                label,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** Durum rengiyle küçük hap; metin [fallbackLabel] doluysa o, yoksa kodun etiketi. */
@Composable
fun StatusBadge(status: String?, fallbackLabel: String? = null) {
    // The colour always comes from the status code, even when fallbackLabel replaces the text.
    val color = StatusUtils.color(status)
    // A blank fallbackLabel counts as missing, so StatusUtils.label(status) is used. For example,
    // a fallbackLabel of " " shows the code's own label.
    val text = fallbackLabel?.takeIf { it.isNotBlank() } ?: StatusUtils.label(status)
    // RoundedCornerShape(50) is a percentage, so each corner is half the height and the badge
    // looks like a pill. The fill is the status colour at 15% alpha.
    Surface(shape = RoundedCornerShape(50), color = color.copy(alpha = 0.15f)) {
        Text(
            text,
            color = color,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
        )
    }
}

/** Eşit genişlikte seçilebilir bölümlerden oluşan filtre çubuğu. */
@Composable
fun SegmentedFilter(options: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    // Every option gets weight(1f), so all segments share the row width equally whatever their
    // text length.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEachIndexed { i, option ->
            val isSelected = i == selected
            // Selection works by index, so an index outside the list, such as −1, highlights
            // nothing. onSelect receives the tapped index even when it is already selected, and
            // the caller must update selected itself. clip comes before background and selectable,
            // so both the fill and the touch ripple follow the rounded corners. Role.Tab tells
            // accessibility services that the segments act as tabs.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (isSelected) AtakOrange else MaterialTheme.colorScheme.surfaceVariant)
                    .selectable(selected = isSelected, role = Role.Tab, onClick = { onSelect(i) })
                    .padding(vertical = 10.dp, horizontal = 6.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Long option text is cut to one line with an ellipsis, so all segments keep the
                // same height.
                Text(
                    option,
                    color = if (isSelected) Color.White else MaterialTheme.colorScheme.onSurfaceVariant,
                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                    style = MaterialTheme.typography.labelLarge,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
