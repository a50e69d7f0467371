/*
 * Shows one customer policy fetched from the repository, with a remaining-days card, tow-truck
 * tracking, policy fields, package coverage and service history above a fixed emergency-call
 * button. MusteriPoliceScreen owns all fetching: rememberApiState supplies the first response and
 * a reload action, while a separate polling loop refreshes only the tow-truck coordinates. Both
 * sources merge into one position that is passed down with the "police" JSON object to the
 * stateless PoliceContent and KalanGunKarti. Every field is read through the str helper, and dial
 * opens the phone dialer.
 */
package com.example.atakasistans.ui.musteri

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.atakasistans.ServiceLocator
import com.example.atakasistans.data.ApiResult
import com.example.atakasistans.ui.common.AtakHeader
import com.example.atakasistans.ui.common.AppCard
import com.example.atakasistans.ui.common.ErrorBox
import com.example.atakasistans.ui.common.InfoRow
import com.example.atakasistans.ui.common.JsonUtils
import com.example.atakasistans.ui.common.LiveTrackingCard
import com.example.atakasistans.ui.common.LoadingBox
import com.example.atakasistans.ui.common.SectionTitle
import com.example.atakasistans.ui.common.UiState
import com.example.atakasistans.ui.common.htmlToPlainText
import com.example.atakasistans.ui.common.looksLikeHtml
import com.example.atakasistans.ui.common.rememberApiState
import com.example.atakasistans.ui.common.rememberUserLocation
import com.example.atakasistans.ui.theme.AtakOrange
import com.example.atakasistans.ui.theme.AtakOrangeDark
import com.google.gson.JsonObject
import kotlinx.coroutines.delay

/**
 * Müşteri – Poliçem ekranı.
 *
 * Düzen:
 *
 *  1) **Kalan Gün** — büyük kart, `kalan_gun` alanından.
 *  2) **Çekici Takibi** — koordinat varsa canlı takip kartı, yoksa bilgi kartı.
 *  3) **Poliçe bilgileri** — poliçe no, paket adı, plaka, marka/model, başlangıç/bitiş
 *     tarihleri, kullanılan hizmet.
 *  4) **Paket kapsamı** ve **Hizmet geçmişi** — varsa.
 *  5) **Alt çağrı çubuğu** — turuncu "Acil Yol Yardım" butonu. Tıklayınca arama ekranını açar.
 */
@Composable
fun MusteriPoliceScreen(
    policeId: String = "",
    onBack: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    val repo = ServiceLocator.repository

    // Keyed by policeId, so a different policy starts a fresh request. The reload lambda is shared
    // by the header refresh button and both error boxes.
    val (state, reload) = rememberApiState(policeId) { repo.musteriPoliceDetay(policeId) }

    // Parsed only on success; while loading, on error, or when the payload is not a JSON object,
    // root stays null and no fallback coordinates exist.
    val root = (state as? UiState.Success)
        ?.data?.let { JsonUtils.asObject(it) }

    // Canlı takip: poliçe detayı 15 sn'de bir yeniden çekilip çekici konumu güncellenir.
    var liveKonum by remember(policeId) { mutableStateOf<Pair<Double, Double>?>(null) }
    // Restarts, with no position, when policeId changes and stops when the screen leaves
    // composition. A failed fetch, or a response without coordinates, leaves the last known
    // position of this policy in place. The next attempt starts 15 s after the previous one
    // finishes, so the real period is the fetch time plus 15 s.
    LaunchedEffect(policeId) {
        // The polled response only updates liveKonum. Policy fields, coverage and history keep
        // showing the first response until reload is pressed.
        while (true) {
            (repo.musteriPoliceDetay(policeId) as? ApiResult.Success)
                ?.data?.let { e -> JsonUtils.asObject(e)?.let { JsonUtils.findCoords(it)?.let { c -> liveKonum = c } } }
            delay(15000)
        }
    }
    // A polled position wins; before the first successful poll, coordinates found in the initial
    // response are used; with neither, the tracking section shows its placeholder text.
    val cekiciKonum = liveKonum ?: root?.let { JsonUtils.findCoords(it) }
    val musteriKonum = rememberUserLocation(cekiciKonum)

    // The button label repeats this number as its own literal, so both must be changed together.
    val acilYolTelefon = "08501234567"

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            AtakHeader(
                title = if (onBack != null) "Poliçe Detayı" else "Poliçem",
                subtitle = "Poliçe bilgileri ve çekici takibi",
                // Geri butonu yoksa (üst seviye sekme) başlık ikonu gösterilir.
                icon = if (onBack == null) Icons.Default.VerifiedUser else null,
                onBack = onBack,
                onRefresh = reload,
            )
        },
        bottomBar = {
            Surface(color = MaterialTheme.colorScheme.surface, shadowElevation = 8.dp) {
                // The Scaffold's content insets are set to zero below, so the navigation-bar inset
                // is applied here to keep the button clear of the system bar.
                Button(
                    onClick = { dial(context, acilYolTelefon) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .navigationBarsPadding()
                        .padding(12.dp)
                        .height(58.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = AtakOrange),
                ) {
                    Icon(Icons.Default.Phone, contentDescription = null)
                    Spacer(Modifier.size(8.dp))
                    Text(
                        "Acil Yol Yardım — 0850 123 45 67",
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
            }
        },
        contentWindowInsets = WindowInsets(0),
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Idle and Loading look the same to the user; only Error gives a retry through reload.
            when (val s = state) {
                is UiState.Loading,
                is UiState.Idle -> LoadingBox()
                is UiState.Error -> ErrorBox(s.message, reload)
                is UiState.Success -> {
                    // A successful response can still lack a usable "police" object, for example
                    // when the key is missing or holds an array; that case is shown as an error
                    // with retry.
                    val police = root?.get("police")
                        ?.takeIf { it.isJsonObject }?.asJsonObject
                    if (police == null) {
                        ErrorBox("Poliçe bilgisi bulunamadı.", reload)
                    } else {
                        PoliceContent(
                            police = police,
                            cekiciKonum = cekiciKonum,
                            musteriKonum = musteriKonum,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun PoliceContent(
    police: JsonObject,
    cekiciKonum: Pair<Double, Double>?,
    musteriKonum: Pair<Double, Double>?,
) {
    // The whole body scrolls because the history list has no length limit.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // ── Kalan Gün ──
        KalanGunKarti(kalanGun = police.str("kalan_gun")?.toIntOrNull())

        // ── Çekici Takibi ──
        SectionTitle("Çekici Takibi")
        // The first value is passed as the truck's first coordinate and the second as its second,
        // in the order findCoords returned them.
        if (cekiciKonum != null) {
            LiveTrackingCard(cekiciKonum.first, cekiciKonum.second, musteriKonum)
        } else {
            AppCard {
                Text(
                    "Çekici konumu henüz paylaşılmadı.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }

        // ── Poliçe bilgileri ──
        AppCard {
            // Rows appear in this fixed order, and labels come from JsonUtils.label for each key.
            listOf(
                "police_no", "paket_adi", "plaka", "marka_model",
                "baslangic_tarihi", "bitis_tarihi", "kullanilan_hizmet",
            ).forEach { key ->
                val deger = police.str(key)
                // Null, blank and "-" values are all treated as absent. If every key is absent,
                // the card is still drawn but empty.
                if (!deger.isNullOrBlank() && deger != "-") {
                    InfoRow(JsonUtils.label(key), deger)
                }
            }
        }

        // ── Paket kapsamı (varsa) ──
        val paket = police.get("paket")?.takeIf { it.isJsonObject }?.asJsonObject
        // The Elvis chain skips only nulls. A present but blank "aciklama" is therefore chosen
        // over a filled "kapsam", and the blank check below then hides the section.
        val kapsam = paket?.str("aciklama") ?: paket?.str("iconlar") ?: paket?.str("kapsam")
        if (!kapsam.isNullOrBlank()) {
            SectionTitle("Paket Kapsamı")
            AppCard {
                // Text that looks like HTML is converted first, so the coverage text is not shown
                // as raw markup.
                val metin = if (kapsam.looksLikeHtml()) kapsam.htmlToPlainText() else kapsam
                Text(
                    metin,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }

        // ── Aktiviteler (varsa) ──
        val aktivGecmis = JsonUtils.asArray(police.get("aktiviteler"))?.mapNotNull {
            // Non-object entries are dropped, and a missing or non-array "aktiviteler" becomes an
            // empty list, which hides the section.
            if (it.isJsonObject) it.asJsonObject else null
        }.orEmpty()
        if (aktivGecmis.isNotEmpty()) {
            SectionTitle("Hizmet Geçmişi")
            aktivGecmis.forEach { akt ->
                AppCard {
                    // Date, service and status are each optional; an entry missing all three still
                    // draws an empty card.
                    akt.str("tarih")?.let {
                        Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                    akt.str("hizmet")?.let { Text(it, color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.SemiBold) }
                    akt.str("durum")?.let {
                        Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }

        // Adds extra space after the last card on top of the column's 12 dp spacing.
        Spacer(Modifier.height(8.dp))
    }
}

/** Kalan gün sayısını gösteren büyük kart; süre dolduysa hata renginde. */
@Composable
private fun KalanGunKarti(kalanGun: Int?) {
    // Zero counts as expired as well as negatives. Null means the value was missing or not a whole
    // number, for example "12 gün", and is not treated as expired. Example: 0 shows "Süresi Doldu"
    // on the error colour, 5 shows "5" over "Gün Kaldı", and null shows "Poliçe Durumu" on orange.
    val bitti = kalanGun != null && kalanGun <= 0
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (bitti) MaterialTheme.colorScheme.error else AtakOrangeDark,
        ),
    ) {
        Column(
            Modifier.fillMaxWidth().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            when {
                kalanGun == null -> Text(
                    "Poliçe Durumu",
                    color = Color.White,
                    style = MaterialTheme.typography.titleMedium,
                )
                bitti -> Text(
                    "Süresi Doldu",
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineSmall,
                )
                else -> {
                    Text(
                        kalanGun.toString(),
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.displaySmall,
                    )
                    Text(
                        "Gün Kaldı",
                        color = Color.White,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
            }
        }
    }
}

/**
 * A null receiver, a missing key and a JSON null all give null, so callers only need one null
 * check; any other element is turned into text by JsonUtils.stringValue.
 */
private fun JsonObject?.str(key: String): String? =
    this?.get(key)?.takeIf { !it.isJsonNull }?.let { JsonUtils.stringValue(it) }

/**
 * Numaradan yalnız rakam ve '+' tutulur, ardından arama ekranı (`ACTION_DIAL`) açılır.
 * Açılamazsa hata sessizce yutulur.
 */
private fun dial(context: Context, tel: String) {
    // Spaces, brackets and dashes are removed, so "+1 (234) 567-89" becomes "+123456789" before it
    // is put into the tel: URI.
    val temiz = tel.filter { it.isDigit() || it == '+' }
    runCatching {
        // ACTION_DIAL only opens the dialer with the number filled in and does not place the call,
        // so no call permission is needed. If no app can handle the intent, the exception is
        // caught here.
        context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$temiz")))
    }
}
