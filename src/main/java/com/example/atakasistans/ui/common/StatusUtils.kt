package com.example.atakasistans.ui.common

import androidx.compose.ui.graphics.Color
import com.example.atakasistans.ui.theme.StatusAtandi
import com.example.atakasistans.ui.theme.StatusDevamEdiyor
import com.example.atakasistans.ui.theme.StatusIptal
import com.example.atakasistans.ui.theme.StatusOnaylandi
import com.example.atakasistans.ui.theme.StatusTeslim
import com.example.atakasistans.ui.theme.StatusYolaCikildi

/** İş durumu kodları için etiket, renk ve akış yardımcıları. */
object StatusUtils {
    /** İş akışındaki durumlar, sırasıyla. */
    private val FLOW = listOf("atandi", "onaylandi", "yola_cikildi", "devam_ediyor", "teslim_edildi")
    private val CLOSED = setOf("teslim_edildi", "iptal")
    private val LABELS = mapOf(
        "atandi" to "Atandı",
        "onaylandi" to "Onaylandı",
        "yola_cikildi" to "Yola Çıkıldı",
        "devam_ediyor" to "Devam Ediyor",
        "teslim_edildi" to "Teslim Edildi",
        "iptal" to "İptal",
    )

    /** Lower-cased with Locale.ROOT, so "IPTAL" still matches "iptal" under a Turkish locale. */
    private fun key(status: String?): String? = status?.trim()?.lowercase()

    /** Durum kodunun okunur etiketi; bilinmeyen kod "yola_cikti" -> "Yola cikti". */
    fun label(status: String?): String {
        if (status.isNullOrBlank()) return "-"
        return LABELS[key(status)] ?: status.trim().replace('_', ' ').replaceFirstChar { it.uppercase() }
    }

    /** Durum rengi; bilinmeyen veya boş kod "Atandı" rengini alır. */
    fun color(status: String?): Color = when (key(status)) {
        "onaylandi" -> StatusOnaylandi
        "yola_cikildi" -> StatusYolaCikildi
        "devam_ediyor" -> StatusDevamEdiyor
        "teslim_edildi" -> StatusTeslim
        "iptal" -> StatusIptal
        else -> StatusAtandi
    }

    /** İş kapandı mı (teslim edildi veya iptal). */
    fun isClosed(status: String?): Boolean {
        val k = key(status) ?: return false
        return k in CLOSED
    }

    /** [isClosed] gibi, ama "Teslim Edildi" / "İptal" gibi etiket metinlerini de tanır. */
    fun isClosedText(text: String?): Boolean {
        val t = text?.trim() ?: return false
        return isClosed(t) || CLOSED.any { label(it).equals(t, ignoreCase = true) }
    }

    /** Akıştaki bir sonraki durum; kapalı, bilinmeyen veya boş durumda null. */
    fun nextStatus(status: String?): String? {
        val i = FLOW.indexOf(key(status) ?: return null)
        return if (i < 0) null else FLOW.getOrNull(i + 1)
    }
}
