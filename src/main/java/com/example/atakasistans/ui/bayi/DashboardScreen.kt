/*
 * Loads the dealer dashboard summary through the repository and renders whatever JSON object comes
 * back, with no fixed schema. DashboardScreen holds the load state and a reload callback, which
 * both the header refresh button and the error box trigger, and it hands the Success payload to
 * DashboardContent. That content splits the object's fields into two groups: primitive or null
 * fields become stat cards and, when possible, a donut chart; array and object fields become
 * titled sections drawn by NestedSection and ObjectCard. Field order in the JSON decides card
 * order, chart slices and colors.
 */
package com.example.atakasistans.ui.bayi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material.icons.filled.TrendingUp
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.atakasistans.ServiceLocator
import com.example.atakasistans.ui.common.AppCard
import com.example.atakasistans.ui.common.AtakHeader
import com.example.atakasistans.ui.common.ChartLegend
import com.example.atakasistans.ui.common.ChartSlice
import com.example.atakasistans.ui.common.DonutChart
import com.example.atakasistans.ui.common.ErrorBox
import com.example.atakasistans.ui.common.IconStatCard
import com.example.atakasistans.ui.common.InfoRow
import com.example.atakasistans.ui.common.JsonUtils
import com.example.atakasistans.ui.common.LoadingBox
import com.example.atakasistans.ui.common.SectionTitle
import com.example.atakasistans.ui.common.UiState
import com.example.atakasistans.ui.common.rememberApiState
import com.example.atakasistans.ui.theme.AtakGreen
import com.example.atakasistans.ui.theme.AtakOrange
import com.example.atakasistans.ui.theme.AtakOrangeLight
import com.example.atakasistans.ui.theme.AtakRed
import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * Picks an icon by substring match on the lowercased key, and the first matching branch wins. For
 * example, "toplamKomisyon" becomes "toplamkomisyon", which hits the komisyon branch before the
 * toplam branch, so it gets TrendingUp rather than Payments. Unmatched keys also fall back to
 * TrendingUp.
 */
private fun iconForKey(key: String): ImageVector {
    val k = key.lowercase()
    return when {
        "bakiye" in k -> Icons.Default.AccountBalanceWallet
        "police" in k || "siparis" in k || "polic" in k -> Icons.Default.Description
        "talep" in k -> Icons.Default.SupportAgent
        "komisyon" in k || "kazanc" in k || "hakedis" in k -> Icons.Default.TrendingUp
        "ciro" in k || "tutar" in k || "odeme" in k || "toplam" in k -> Icons.Default.Payments
        "rapor" in k -> Icons.Default.Assessment
        "hareket" in k || "islem" in k -> Icons.AutoMirrored.Filled.ReceiptLong
        else -> Icons.Default.TrendingUp
    }
}

// Özet için kullanılacak dilim renkleri (döngüsel)
private val chartColors: List<Color> = listOf(AtakOrange, AtakGreen, AtakOrangeLight, AtakRed)
@Composable
fun DashboardScreen(userName: String?) {
    val repo = ServiceLocator.repository
    // The repository call runs inside rememberApiState, which returns the current state together
    // with a reload function that re-runs the same call.
    val (state, reload) = rememberApiState { repo.bayiDashboard() }

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            AtakHeader(
                title = if (!userName.isNullOrBlank()) userName else "Panel",
                subtitle = "Hoş geldiniz 👋",
                icon = Icons.Default.Dashboard,
                onRefresh = reload,
            )
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Binding state to s lets the Error and Success branches read message and data through
            // a smart cast.
            when (val s = state) {
                is UiState.Loading, UiState.Idle -> LoadingBox()
                is UiState.Error -> ErrorBox(s.message, reload)
                is UiState.Success -> DashboardContent(s.data)
            }
        }
    }
}

@Composable
private fun DashboardContent(data: JsonElement) {
    val scroll = rememberScrollState()
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(scroll).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // A payload that is not a JSON object shows only a message, and return@Column leaves the
        // column lambda without drawing anything else.
        val obj = JsonUtils.asObject(data)
        if (obj == null) {
            Text("Özet verisi alınamadı.")
            return@Column
        }

        // Basit (ilkel veya boş) alanları üstte kart olarak göster.
        val statFields = obj.entrySet().filter { it.value.isJsonNull || it.value.isJsonPrimitive }

        // Sayısal değerlerden bir halka grafik (en az iki pozitif değer varsa)
        val slices = statFields.mapNotNull { (k, v) ->
            val n = JsonUtils.stringValue(v).filter { it.isDigit() || it == '.' || it == ',' }
                .replace(",", ".").toFloatOrNull()
            // Only values that parse to a positive float become slices. A value whose text is
            // "12,5 TL" keeps "12,5", turns into "12.5" and yields 12.5, while a value with no
            // digits fails to parse and is skipped.
            if (n != null && n > 0f) JsonUtils.label(k) to n else null
        }
        if (slices.size >= 2) {
            // At most the first four slices are charted, and colors cycle through chartColors by
            // index.
            val cs = slices.take(4).mapIndexed { i, (l, v) ->
                ChartSlice(l, v, chartColors[i % chartColors.size])
            }
            AppCard {
                Text("Genel Bakış", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurface)
                Spacer(Modifier.height(12.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The center label is the slice sum truncated to an integer, so 12.5 plus 3
                    // shows "15".
                    DonutChart(cs, cs.sumOf { it.value.toDouble() }.toInt().toString(), "Toplam")
                    Spacer(Modifier.width(20.dp))
                    ChartLegend(cs, modifier = Modifier.weight(1f))
                }
            }
        }

        if (statFields.isNotEmpty()) {
            SectionTitle("Özet")
        }
        // The palette is read inside the composable because the theme colors come from
        // MaterialTheme.
        val palette = listOf(MaterialTheme.colorScheme.primary, AtakOrange, AtakGreen, MaterialTheme.colorScheme.secondary)
        // Each row holds two fields, and the accent index continues across rows. The second card
        // of the third row uses (2*2+1)%4 = 1, which is AtakOrange.
        statFields.chunked(2).forEachIndexed { rowIndex, rowItems ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                rowItems.forEachIndexed { i, (key, value) ->
                    IconStatCard(
                        label = JsonUtils.label(key),
                        value = JsonUtils.stringValue(value),
                        icon = iconForKey(key),
                        accent = palette[(rowIndex * 2 + i) % palette.size],
                        modifier = Modifier.weight(1f),
                    )
                }
                // A weighted spacer fills the empty slot, so a lone last card keeps half width
                // instead of stretching across the row.
                if (rowItems.size == 1) Spacer(Modifier.weight(1f))
            }
        }

        // İç içe (liste/nesne) alanlar: hareketler vb. altta ayrı bölümler.
        val nested = obj.entrySet().filter { !it.value.isJsonNull && !it.value.isJsonPrimitive }
        // Every non-primitive field gets its own titled section, in JSON order, below the stat
        // cards.
        nested.forEach { (key, value) ->
            SectionTitle(JsonUtils.label(key))
            NestedSection(value)
        }
    }
}

@Composable
private fun NestedSection(value: JsonElement) {
    when {
        value.isJsonArray -> {
            val arr = value.asJsonArray
            // An empty array shows a dash so its section title is not left bare.
            if (arr.size() == 0) {
                Text("-")
            } else {
                // Object items become cards, and any other item is shown as a bullet line of its
                // string value.
                arr.forEach { item ->
                    if (item.isJsonObject) ObjectCard(item.asJsonObject)
                    else Text("• " + JsonUtils.stringValue(item))
                }
            }
        }
        // A single object is drawn as one card, and any remaining value falls back to plain text.
        value.isJsonObject -> ObjectCard(value.asJsonObject)
        else -> Text(JsonUtils.stringValue(value))
    }
}

@Composable
private fun ObjectCard(obj: JsonObject) {
    AppCard {
        Text(
            JsonUtils.titleOf(obj),
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.height(6.dp))
        // Only flat fields are listed, and the "id" key is skipped. Nested arrays or objects
        // inside an item are not shown in the card.
        obj.entrySet()
            .filter { (it.value.isJsonNull || it.value.isJsonPrimitive) && it.key != "id" }
            .forEach { (k, v) -> InfoRow(JsonUtils.label(k), JsonUtils.stringValue(v)) }
    }
}
