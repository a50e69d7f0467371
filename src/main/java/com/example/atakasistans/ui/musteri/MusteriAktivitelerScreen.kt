/*
 * Shows the customer's activities: rememberApiState does the first load, and a background loop
 * fetches the same endpoint every 15 seconds and keeps the last successful reply in liveState,
 * which then takes over from the first load when the list is drawn. extractKayitlar turns either
 * reply into a list of JSON objects, and each object becomes an AktiviteCard. A card shows the
 * status, a fixed set of fields, and then either a tracking map, a waiting note or nothing. Which
 * one depends on whether the job is open, a tow truck is assigned and coordinates were found.
 */
package com.example.atakasistans.ui.musteri

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.atakasistans.ServiceLocator
import com.example.atakasistans.data.ApiResult
import com.example.atakasistans.ui.common.AppCard
import com.example.atakasistans.ui.common.AtakHeader
import com.example.atakasistans.ui.common.ErrorBox
import com.example.atakasistans.ui.common.InfoRow
import com.example.atakasistans.ui.common.JsonUtils
import com.example.atakasistans.ui.common.LiveTrackingCard
import com.example.atakasistans.ui.common.LoadingBox
import com.example.atakasistans.ui.common.StatusBadge
import com.example.atakasistans.ui.common.StatusUtils
import com.example.atakasistans.ui.common.UiState
import com.example.atakasistans.ui.common.rememberApiState
import com.example.atakasistans.ui.common.rememberUserLocation
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import kotlinx.coroutines.delay

@Composable
fun MusteriAktivitelerScreen() {
    val repo = ServiceLocator.repository
    // The pair is destructured into the current UiState and a lambda that repeats the same repo
    // call.
    val (state, reload) = rememberApiState { repo.musteriAktiviteler() }
    // Stays null until a poll succeeds, and becomes null again after each refresh.
    val liveState = remember { mutableStateOf<JsonElement?>(null) }
    // A refresh drops the polled data, so the new load is what the screen shows.
    val refresh = { liveState.value = null; reload() }

    // 15 sn'de bir canlı aktivite verisini sessizce çek (çekici konumu + atanmış çekici).
    LaunchedEffect(Unit) {
        // With the Unit key the loop starts once per entry into composition and is cancelled when
        // the screen leaves it; failed polls leave the previous liveState untouched.
        while (true) {
            // The wait comes before the fetch, so the first poll runs 15 seconds after the screen
            // opens rather than repeating the initial load.
            delay(15_000)
            val result = repo.musteriAktiviteler()
            if (result is ApiResult.Success) liveState.value = result.data
        }
    }

    // The result is handed to every card as the customer's position for the tracking map and may
    // be null.
    val musteriKonum = rememberUserLocation(liveState.value)

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            AtakHeader(
                "Aktivitelerim",
                "Çekici takibi ve hizmet geçmişi",
                Icons.Default.History,
                onRefresh = refresh
            )
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Idle is matched as a value next to the Loading type check, so both show the spinner.
            when (state) {
                is UiState.Loading, UiState.Idle -> LoadingBox()
                is UiState.Error -> ErrorBox(state.message, refresh)
                is UiState.Success -> {
                    // Once any background poll has succeeded, its data is shown instead of
                    // state.data, and it stays until a later poll succeeds or a refresh.
                    val data = liveState.value ?: state.data
                    // A null reply or an unrecognised shape gives an empty list, which leads to
                    // the "not found" message.
                    val kayitlar = extractKayitlar(data)
                    if (kayitlar.isEmpty()) {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Text("Aktivite bulunamadı.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    } else {
                        Column(
                            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            kayitlar.forEach { AktiviteCard(it, musteriKonum) }
                            Spacer(Modifier.height(8.dp))
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun AktiviteCard(a: JsonObject, musteriKonum: Pair<Double, Double>?) {
    // The is_durumu field is preferred, and durum_kodu is only used when it is missing or JSON
    // null; the label follows the same pattern.
    val durumKodu = a.str("is_durumu") ?: a.str("durum_kodu")
    val durumEtiket = a.str("is_durumu_etiket") ?: a.str("durum")
    // The closed check uses the code when there is one and falls back to the label otherwise.
    val kapali = StatusUtils.isClosedText(durumKodu ?: durumEtiket)
    // Çekici telefonu, adı veya hizmet veren doluysa çekici atanmış sayılır.
    val cekiciAtandi = !a.str("cekici_telefon").isNullOrBlank()
            || !a.str("cekici_adi").isNullOrBlank()
            || !a.str("hizmet_veren").isNullOrBlank()
    // A null here selects the waiting-note branch below instead of the map.
    val cekiciKonum = JsonUtils.findCoords(a)

    AppCard {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The title falls back from hizmet to plaka to a fixed word.
            Text(
                a.str("hizmet") ?: a.str("plaka") ?: "Hizmet",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onSurface
            )
            StatusBadge(durumKodu, durumEtiket)
        }
        Spacer(Modifier.height(6.dp))
        // Rows appear in this order, and blank values or "-" are skipped, so
        // {"plaka":"-","tarih":"x"} shows only the tarih row.
        listOf("tarih", "plaka", "hizmet_veren", "cekici_adi", "varis_saati").forEach { key ->
            val v = a.str(key)
            if (!v.isNullOrBlank() && v != "-") InfoRow(JsonUtils.label(key), v)
        }

        // For an open job with cekici_adi set, found coordinates give the map and null coordinates
        // give the note; a closed job or one with no tow truck shows neither.
        if (!kapali && cekiciAtandi && cekiciKonum != null) {
            Spacer(Modifier.height(10.dp))
            LiveTrackingCard(
                cekiciKonum.first,
                cekiciKonum.second,
                musteriKonum
            )
        } else if (!kapali && cekiciAtandi && cekiciKonum == null) {
            Spacer(Modifier.height(8.dp))
            Text(
                text = "Çekici atandı. Konum paylaşımı başladığında harita burada görünecek.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

/**
 * Accepts {"kayitlar":[...]} or a bare top-level array; when both are possible, the kayitlar field
 * of an object wins.
 */
private fun extractKayitlar(data: JsonElement?): List<JsonObject> {
    val obj = JsonUtils.asObject(data)
    val arr = when {
        obj != null && obj.get("kayitlar")?.isJsonArray == true -> obj.getAsJsonArray("kayitlar")
        data != null && data.isJsonArray -> data.asJsonArray
        else -> null
    } ?: return emptyList()
    // Non-object elements are dropped, so [{...}, 5, null] yields one object.
    return arr.mapNotNull { if (it.isJsonObject) it.asJsonObject else null }
}

/**
 * Returns null both for a missing key and for an explicit JSON null, so callers can chain ?:
 * fallbacks across alternative field names.
 */
private fun JsonObject.str(key: String): String? = get(key)?.takeIf { !it.isJsonNull }?.let { JsonUtils.stringValue(it) }
