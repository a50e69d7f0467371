/*
 * Shows one tow job's details, loaded by its id through the repository, and lets the driver call
 * the customer, open the address in a maps app, send their location, and advance or cancel the
 * job's status. CekiciIsDetayScreen owns the load state and the update flags. It unwraps the JSON
 * response and hands the job object, with callbacks, to DetayContent, which draws the cards, the
 * action buttons and the status timeline. A status change runs in a coroutine that reads the last
 * known location, sends it with the new status, then reloads on success or keeps the error text
 * for display. The str helper turns any JSON field into a nullable string and is used throughout.
 */
package com.example.atakasistans.ui.cekici

import android.content.Context
import android.content.Intent
import android.net.Uri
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.atakasistans.ServiceLocator
import com.example.atakasistans.data.ApiResult
import com.example.atakasistans.location.LocationController
import com.example.atakasistans.ui.common.AppCard
import com.example.atakasistans.ui.common.AtakHeader
import com.example.atakasistans.ui.common.ErrorBox
import com.example.atakasistans.ui.common.InfoRow
import com.example.atakasistans.ui.common.JsonUtils
import com.example.atakasistans.ui.common.LoadingBox
import com.example.atakasistans.ui.common.SectionTitle
import com.example.atakasistans.ui.common.StatusBadge
import com.example.atakasistans.ui.common.StatusUtils
import com.example.atakasistans.ui.common.UiState
import com.example.atakasistans.ui.common.rememberApiState
import com.example.atakasistans.ui.theme.AtakGreen
import com.example.atakasistans.ui.theme.AtakOrange
import com.example.atakasistans.ui.theme.AtakRed
import com.google.gson.JsonObject
import kotlinx.coroutines.launch

/**
 * Çekici iş detayı:
 *   - Bilgi kartı: plaka, hizmet, hizmet veren, tarih, varış saati
 *   - Müşteriyi arama ve adresi haritada açma
 *   - "Konumu Gönder"
 *   - Durum güncelleme (sonraki durum / iptal)
 *   - Durum geçmişi zaman çizgisi
 */
@Composable
fun CekiciIsDetayScreen(
    isId: String,
    onBack: () -> Unit
) {
    val repo = ServiceLocator.repository
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // The load is keyed on isId, so a new id restarts it. The header refresh, the error retry and
    // a successful status update all reuse the same reload.
    val (state, reload) = rememberApiState(isId) { repo.cekiciIsDetay(isId) }

    // These flags are held here and passed down, so DetayContent only reads them and reports
    // actions through onStatus.
    var updating by remember { mutableStateOf(false) }
    var updateError by remember { mutableStateOf<String?>(null) }

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = { AtakHeader(title = "İş Detayı", onBack = onBack, onRefresh = reload) },
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.TopStart) {
            // Idle is treated like Loading, so the spinner shows until the first result arrives.
            when (state) {
                is UiState.Loading, UiState.Idle -> LoadingBox()
                is UiState.Error -> ErrorBox(state.message, onRetry = reload)
                is UiState.Success -> {
                    val root = JsonUtils.asObject(state.data)
                    // The response may wrap the job under an "is" object. If that key is missing
                    // or is not an object, the root is used as the job: {"is":{"id":"5"}} yields
                    // {"id":"5"}, and {"id":"5"} is used as it stands.
                    val isObj = (root?.get("is")?.takeIf { it.isJsonObject }?.asJsonObject) ?: root
                    // isObj is null only when JsonUtils.asObject gives no object for the payload.
                    if (isObj == null) {
                        ErrorBox("Detay bulunamadı.", onRetry = reload)
                    } else {
                        DetayContent(
                            isObj = isObj,
                            updating = updating,
                            updateError = updateError,
                            onDial = { tel -> dial(context, tel) },
                            onMap = { q -> openMaps(context, q) },
                            onStatus = { durum ->
                                val id = str(isObj, "id")
                                if (id != null) {
                                    // If the job object has no "id" field, the tap sends no
                                    // request and shows no error.
                                    scope.launch {
                                        // updating is set and the old error is cleared before the
                                        // request, so a previous failure message disappears while
                                        // the new one runs. updating is reset after either result.
                                        updating = true
                                        updateError = null
                                        // Location is optional: when lastKnownLocation yields
                                        // null, both coordinates go to the repository as null.
                                        // Otherwise its first and second values are sent.
                                        val loc = LocationController.lastKnownLocation(context)
                                        // On success the whole detail is reloaded, so the new
                                        // status, the next step and the history all come from the
                                        // server.
                                        when (val r = repo.cekiciIsDurumGuncelle(id, durum, loc?.first, loc?.second)) {
                                            is ApiResult.Success -> reload()
                                            is ApiResult.Error -> updateError = r.message
                                        }
                                        updating = false
                                    }
                                }
                            }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Renders a job object. It never calls the repository for status changes itself, only onStatus,
 * while the location send runs in its own local coroutine.
 */
@Composable
private fun DetayContent(
    isObj: JsonObject,
    updating: Boolean,
    updateError: String?,
    onDial: (String) -> Unit,
    onMap: (String) -> Unit,
    onStatus: (String) -> Unit
) {
    // durum drives the layout: nextStatus picks the forward button, and StatusUtils.isClosed hides
    // the location and status sections.
    val durum = str(isObj, "is_durumu")
    val nextStatus = StatusUtils.nextStatus(durum)
    val telefon = str(isObj, "musteri_telefon")
    // The address falls back through "adres", then "konum", then "kaza_adresi". The first non-null
    // value wins even if it is blank, and a blank winner hides the map button.
    val konum = str(isObj, "adres") ?: str(isObj, "konum") ?: str(isObj, "kaza_adresi")
    val id = str(isObj, "id")

    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // sendingKonum is separate from updating, so a location send and a status change can be in
    // progress at the same time.
    var sendingKonum by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Bilgi kartı
        AppCard {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    str(isObj, "plaka") ?: "-",
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurface,
                    modifier = Modifier.weight(1f)
                )
                StatusBadge(status = durum, fallbackLabel = str(isObj, "is_durumu_etiket"))
            }
            Spacer(Modifier.height(8.dp))
            // Fields appear in this fixed order. A row is shown only when its value is non-blank
            // and is not the "-" placeholder.
            listOf("hizmet", "hizmet_veren", "tarih", "varis_saati").forEach { key ->
                val v = str(isObj, key)
                if (!v.isNullOrBlank() && v != "-") InfoRow(JsonUtils.label(key), v)
            }
        }

        // Aksiyonlar
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // "-" counts as empty here, as in the info card. Both buttons use weight(1f), so when
            // only one is present it fills the row.
            if (!telefon.isNullOrBlank() && telefon != "-") {
                Button(
                    onClick = { onDial(telefon) },
                    modifier = Modifier.weight(1f).height(52.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = AtakGreen)
                ) { Icon(Icons.Default.Phone, null); Spacer(Modifier.size(8.dp)); Text("Ara", fontWeight = FontWeight.Bold) }
            }
            if (!konum.isNullOrBlank() && konum != "-") {
                OutlinedButton(
                    onClick = { onMap(konum) },
                    modifier = Modifier.weight(1f).height(52.dp)
                ) { Icon(Icons.Default.Map, null); Spacer(Modifier.size(8.dp)); Text("Haritada Aç", fontWeight = FontWeight.SemiBold) }
            }
        }

        // Closed jobs get neither location sending nor status controls, only the info card and the
        // history.
        if (!StatusUtils.isClosed(durum)) {
            Button(
                onClick = {
                    // Gönderim sürerken ikinci istek başlatılmaz
                    if (!sendingKonum) {
                        scope.launch {
                            sendingKonum = true
                            // The job id is passed as is and may be null when the object has no
                            // "id".
                            sendLocation(context, id)
                            sendingKonum = false
                        }
                    }
                },
                enabled = !sendingKonum,
                modifier = Modifier.fillMaxWidth().height(50.dp),
                colors = ButtonDefaults.buttonColors(containerColor = AtakOrange)
            ) {
                if (sendingKonum) {
                    CircularProgressIndicator(Modifier.size(20.dp), color = MaterialTheme.colorScheme.onPrimary, strokeWidth = 2.dp)
                } else {
                    Icon(Icons.Default.MyLocation, null)
                    Spacer(Modifier.size(8.dp))
                    Text("Konumu Gönder", fontWeight = FontWeight.Bold)
                }
            }
        }

        // Durum güncelle
        if (!StatusUtils.isClosed(durum)) {
            SectionTitle("Durum Güncelle")
            // When StatusUtils gives no next status, only the cancel button is left in this
            // section.
            if (nextStatus != null) {
                Button(
                    onClick = { onStatus(nextStatus) },
                    enabled = !updating,
                    modifier = Modifier.fillMaxWidth().height(56.dp)
                ) {
                    if (updating) CircularProgressIndicator(Modifier.size(22.dp), color = MaterialTheme.colorScheme.onPrimary, strokeWidth = 2.dp)
                    else { Icon(Icons.AutoMirrored.Filled.ArrowForward, null); Spacer(Modifier.size(8.dp)); Text(StatusUtils.label(nextStatus), fontWeight = FontWeight.Bold) }
                }
            }
            // Cancel sends the literal status "iptal" through the same onStatus path. It shares
            // the updating flag and the error text with the forward button.
            OutlinedButton(
                onClick = { onStatus("iptal") },
                enabled = !updating,
                modifier = Modifier.fillMaxWidth().height(50.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = AtakRed)
            ) { Icon(Icons.Default.Close, null); Spacer(Modifier.size(8.dp)); Text("İşi İptal Et", fontWeight = FontWeight.Bold) }

            updateError?.let {
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
        }

        // Durum geçmişi
        val gecmis = JsonUtils.asArray(isObj.get("durum_gecmisi"))?.mapNotNull { it.takeIf { e -> e.isJsonObject }?.asJsonObject } ?: emptyList()
        if (gecmis.isNotEmpty()) {
            SectionTitle("Durum Geçmişi")
            AppCard {
                // Entries are shown in the order the server sent them.
                gecmis.forEachIndexed { idx, obj ->
                    TimelineRow(obj, last = idx == gecmis.size - 1)
                }
            }
        }
    }
}

@Composable
private fun TimelineRow(obj: JsonObject, last: Boolean) {
    // Each entry accepts alternative key names. The label falls back to StatusUtils.label of the
    // status, and the date line is left out when none of the three date keys is present.
    val durum = str(obj, "durum") ?: str(obj, "is_durumu")
    val etiket = str(obj, "etiket") ?: str(obj, "durum_etiket") ?: StatusUtils.label(durum)
    val tarih = str(obj, "tarih") ?: str(obj, "olusturma_tarihi") ?: str(obj, "created_at")
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        // A 12dp dot coloured by StatusUtils.color for the entry's status marks its place on the
        // timeline.
        Surface(modifier = Modifier.size(12.dp), shape = CircleShape, color = StatusUtils.color(durum)) {}
        Spacer(Modifier.size(12.dp))
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            Text(etiket, color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.SemiBold)
            if (tarih != null) Text(tarih, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * A missing key and a JSON null both become Kotlin null. Any other element, including arrays or
 * objects, goes through JsonUtils.stringValue.
 */
private fun str(obj: JsonObject?, key: String): String? =
    obj?.get(key)?.takeIf { !it.isJsonNull }?.let { JsonUtils.stringValue(it) }

private fun dial(context: Context, tel: String) {
    // Keeps only digits and '+', so "+1 (555) 010-99" becomes "+155501099" before it is put in the
    // tel: URI.
    val cleaned = tel.filter { it.isDigit() || it == '+' }
    // runCatching swallows failures such as ActivityNotFoundException when no dialer app exists,
    // so the tap then does nothing.
    runCatching {
        context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$cleaned")))
    }
}

private fun openMaps(context: Context, q: String) {
    runCatching {
        // The geo:0,0?q= form asks a maps app to search for the address text rather than to show
        // fixed coordinates. Uri.encode percent-encodes spaces and reserved characters so the
        // query survives parsing.
        val uri = Uri.parse("geo:0,0?q=${Uri.encode(q)}")
        context.startActivity(Intent(Intent.ACTION_VIEW, uri))
    }
}
