/*
 * Builds the tow-truck driver dashboard from two reloadable repository loads: a summary and a job
 * list. Only the job list gates the body. While it is loading or idle, a spinner shows. On error,
 * an error box retries both loads. On success, its "kayitlar" array feeds the donut breakdown, the
 * filter control and the filtered job cards. The summary only adds the stat cards and never blocks
 * the screen. A separate card fetches the device's current location on tap and posts it through
 * the repository. All JSON fields are read through the private str extension as nullable strings.
 */
package com.example.atakasistans.ui.cekici

import android.annotation.SuppressLint
import android.location.Location
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.atakasistans.ServiceLocator
import com.example.atakasistans.ui.common.AppCard
import com.example.atakasistans.ui.common.AtakHeader
import com.example.atakasistans.ui.common.ChartLegend
import com.example.atakasistans.ui.common.ChartSlice
import com.example.atakasistans.ui.common.DonutChart
import com.example.atakasistans.ui.common.ErrorBox
import com.example.atakasistans.ui.common.JsonUtils
import com.example.atakasistans.ui.common.LoadingBox
import com.example.atakasistans.ui.common.SegmentedFilter
import com.example.atakasistans.ui.common.StatCard
import com.example.atakasistans.ui.common.StatusBadge
import com.example.atakasistans.ui.common.StatusUtils
import com.example.atakasistans.ui.common.UiState
import com.example.atakasistans.ui.common.rememberApiState
import com.example.atakasistans.ui.theme.AtakGreen
import com.example.atakasistans.ui.theme.AtakOrange
import com.example.atakasistans.ui.theme.AtakRed
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.gson.JsonObject
import kotlin.coroutines.resume
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Positions matter: index 0 and 1 select the active and closed branches of the filter below, and
 * any other index shows every record.
 */
private val filtreler = listOf("Aktif İşler", "Tamamlananlar", "Tümü")

@Composable
fun CekiciDashboardScreen(
    onOpenIsDetay: (islemId: String) -> Unit,
    userName: String? = null
) {
    val repo = ServiceLocator.repository
    val (ozetState, reloadOzet) = rememberApiState { repo.cekiciOzet() }
    val (islerState, reloadIsler) = rememberApiState { repo.cekiciIsler() }
    // Kept with rememberSaveable, so the chosen tab survives configuration changes; 0 makes "Aktif
    // İşler" the default.
    var filtre by rememberSaveable { mutableIntStateOf(0) }

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            AtakHeader(
                title = "Atak Çekici",
                subtitle = userName?.takeIf { it.isNotBlank() } ?: "Panelim",
                icon = Icons.Default.LocalShipping,
                onRefresh = {
                    reloadOzet()
                    reloadIsler()
                }
            )
        },
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
        ) {
            // Only the job list state is checked here, so the screen renders even while the
            // summary is still loading or has failed.
            if (islerState is UiState.Loading || islerState == UiState.Idle) {
                LoadingBox()
                return@Box
            }

            // In the success branch, the payload is read as an object whose "kayitlar" entry is an
            // array, and non-object elements are dropped. If either helper yields null, orEmpty
            // turns the result into an empty list, so the empty-list message appears instead of an
            // error.
            val kayitlar = when (val s = islerState) {
                is UiState.Loading, UiState.Idle -> return@Box // yukarıda ele alındı
                is UiState.Error -> {
                    // A retry reloads both states, not just the job list that failed.
                    ErrorBox(
                        message = s.message,
                        onRetry = {
                            reloadOzet()
                            reloadIsler()
                        }
                    )
                    return@Box
                }
                is UiState.Success -> JsonUtils.asArray(JsonUtils.asObject(s.data)?.get("kayitlar"))
                    ?.mapNotNull { if (it.isJsonObject) it.asJsonObject else null }
                    .orEmpty()
            }

            // Recomputed only when the tab index or the record list changes. For example, with 5
            // records of which 2 are closed, index 0 gives 3 cards, index 1 gives 2, and index 2
            // gives all 5.
            val filtreli = remember(filtre, kayitlar) {
                when (filtre) {
                    0 -> kayitlar.filter { !StatusUtils.isClosed(it.str("is_durumu")) }
                    1 -> kayitlar.filter { StatusUtils.isClosed(it.str("is_durumu")) }
                    else -> kayitlar
                }
            }

            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                item { Text("Özet", color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold) }
                item {
                    // The donut card counts from the unfiltered record list, so the breakdown
                    // stays the same whichever tab is selected.
                    val ozet = (ozetState as? UiState.Success)?.data
                    DurumOzetKarti(
                        list = kayitlar,
                        ozet = ozet?.let { JsonUtils.asObject(it) }
                    )
                }
                item {
                    val ozet = (ozetState as? UiState.Success)?.data
                    // If the summary is not yet a success, or is not an object, this item renders
                    // nothing; the return leaves only this item's lambda.
                    if (ozet != null) OzetKartlari(JsonUtils.asObject(ozet) ?: return@item)
                }
                item { KonumPaylasimKarti() }
                item {
                    SegmentedFilter(options = filtreler, selected = filtre, onSelect = { filtre = it })
                }
                if (filtreli.isEmpty()) {
                    item {
                        Text(
                            "Şu anda görünür iş kaydı yok.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                } else {
                    // Each card opens its detail by "id", falling back to "kayit_id". If both are
                    // missing or blank, tapping the card does nothing.
                    items(filtreli) { item ->
                        IsKarti(item = item, onClick = {
                            val id = item.str("id") ?: item.str("kayit_id")
                            if (!id.isNullOrBlank()) onOpenIsDetay(id)
                        })
                    }
                }
                item { Spacer(Modifier.height(16.dp)) }
            }
        }
    }
}

@Composable
private fun DurumOzetKarti(list: List<JsonObject>, ozet: JsonObject?) {
    // Active means any status that StatusUtils does not treat as closed. Delivered and cancelled
    // must match "teslim_edildi" and "iptal" exactly after lowercasing. A closed status matching
    // neither still counts in toplam but gets no slice. For example, 4 active, 3 delivered, 2
    // cancelled and 1 other closed give slices summing to 9, while the centre shows 10.
    val aktif = list.count { !StatusUtils.isClosed(it.str("is_durumu")) }
    val teslim = list.count { it.str("is_durumu")?.lowercase() == "teslim_edildi" }
    val iptal = list.count { it.str("is_durumu")?.lowercase() == "iptal" }
    val toplam = list.size

    val slices = listOf(
        ChartSlice("Aktif", aktif.toFloat(), AtakOrange),
        ChartSlice("Teslim Edildi", teslim.toFloat(), AtakGreen),
        ChartSlice("İptal", iptal.toFloat(), AtakRed),
    )

    AppCard {
        Text(
            "İş Dağılımı",
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleSmall
        )
        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            DonutChart(
                slices = slices,
                centerValue = toplam.toString(),
                centerLabel = "Toplam İş"
            )
            Spacer(Modifier.width(20.dp))
            ChartLegend(slices, modifier = Modifier.weight(1f))
        }
    }
}

@Composable
private fun OzetKartlari(ozet: JsonObject) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The values are shown as the server sends them, as strings; a missing key or JSON
            // null shows "0".
            StatCard("Toplam İş", ozet.str("toplam_is") ?: "0", Modifier.weight(1f))
            StatCard("Bu Ay", ozet.str("bu_ay_is") ?: "0", Modifier.weight(1f), AtakOrange)
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            StatCard("Aktif İş", ozet.str("aktif_is") ?: "0", Modifier.weight(1f), AtakOrange)
            StatCard("Hakediş", ozet.str("toplam_hakedis") ?: "0", Modifier.weight(1f), AtakGreen)
        }
    }
}

@Composable
private fun IsKarti(item: JsonObject, onClick: () -> Unit) {
    AppCard(modifier = Modifier.clickable(onClick = onClick)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A missing plate shows "-"; the weight pushes the status badge to the right edge.
            Text(
                item.str("plaka") ?: "-",
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
            // The badge gets both the raw status code and the server's display label; either may
            // be null.
            StatusBadge(item.str("is_durumu"), item.str("is_durumu_etiket"))
        }
        Spacer(Modifier.height(6.dp))
        // The service line is omitted entirely when the field is absent.
        item.str("hizmet")?.let {
            Text(it, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyMedium)
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            item.str("tarih")?.let {
                Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            // The arrival time is hidden when blank or when the server sends "-", so a placeholder
            // never shows as "Varış: -".
            item.str("varis_saati")
                ?.takeIf { it.isNotBlank() && it != "-" }
                ?.let {
                    Text(
                        "Varış: $it",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
        }
    }
}

@Composable
private fun KonumPaylasimKarti() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both flags use plain remember, so an in-flight indicator and the last message reset on
    // configuration change.
    var sending by remember { mutableStateOf(false) }
    var lastInfo by remember { mutableStateOf<String?>(null) }

    fun sendLocation() {
        // Skips taps while a request is running. The flag is set before the coroutine starts and
        // cleared in finally, including after the early return.
        if (sending) return
        sending = true
        scope.launch {
            try {
                val client = LocationServices.getFusedLocationProviderClient(context)
                // No permission check happens before this call. Any exception it throws goes to
                // the catch below and shows the same failure text as a missing location.
                @SuppressLint("MissingPermission")
                val loc = suspendCancellableCoroutine<Location?> { cont ->
                    val cts = CancellationTokenSource()
                    // If the launching scope is cancelled, for example because this card leaves
                    // composition, the pending location request is cancelled through its token.
                    cont.invokeOnCancellation { cts.cancel() }
                    // The failure listener resumes with null instead of an exception. A successful
                    // result may also be null, so both outcomes reach the single null check below.
                    client.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, cts.token)
                        .addOnSuccessListener { cont.resume(it) }
                        .addOnFailureListener { cont.resume(null) }
                }
                // Without a fix, nothing is sent. The early return still runs the finally block,
                // which clears the sending flag.
                if (loc == null) {
                    lastInfo = "Konum alınamadı"
                    return@launch
                }
                val repo = ServiceLocator.repository
                // Sends the coordinates together with the active activity id from the repository.
                // If either repository call throws, the catch replaces the message, and the
                // coordinates are shown only after the send returns.
                repo.cekiciKonumGonder(loc.latitude, loc.longitude, repo.cekiciAktifAktiviteId())
                lastInfo = "Konum: ${loc.latitude}, ${loc.longitude}"
            } catch (_: Exception) {
                lastInfo = "Konum alınamadı"
            } finally {
                // Runs on every path (success, no location, or exception), so the button can be
                // used again afterwards.
                sending = false
            }
        }
    }

    AppCard {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Default.MyLocation, contentDescription = null, tint = AtakOrange)
            Spacer(Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "Konum Paylaşımı",
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall
                )
                // The default hint shows until the first manual send attempt sets a message.
                Text(
                    lastInfo ?: "Arka planda otomatik gönderiliyor.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }

        Spacer(Modifier.height(10.dp))
        Button(
            onClick = { sendLocation() },
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp)
        ) {
            // The button stays enabled while sending; repeat taps are ignored by the guard in
            // sendLocation, not by disabling the button.
            if (sending) {
                CircularProgressIndicator(
                    strokeWidth = 2.dp,
                    color = MaterialTheme.colorScheme.onPrimary,
                    modifier = Modifier.padding(end = 10.dp)
                )
            }
            Text("Konumu Şimdi Gönder", fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Returns null for a null receiver, a missing key or an explicit JSON null. Otherwise,
 * JsonUtils.stringValue decides how the element becomes text.
 */
private fun JsonObject?.str(key: String): String? {
    val el = this?.get(key) ?: return null
    if (el.isJsonNull) return null
    return JsonUtils.stringValue(el)
}
