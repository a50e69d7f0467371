/*
 * Turns loosely shaped Gson JSON from the API into display text for lists and detail views. It
 * filters hidden keys, maps keys to Turkish labels, formats values and finds a map coordinate
 * anywhere in a JSON tree. `titleOf` and `primitiveEntries` both route values through
 * `stringValue`, which replaces a known outdated emergency number before display. All members are
 * stateless and work on the caller's element without modifying it.
 */
package com.example.atakasistans.ui.common

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

/** JSON yardımcıları. */
object JsonUtils {

    /* — Gizlenecek alanlar — */

    val HIDDEN_MUSTERI = setOf(
        "genel_notlar", "genel_not", "notlar", "not",
        "fiyat", "fiyat_onay", "fiyat_onayi", "onay", "onay_durumu",
        "tutar", "odenen_cekici_tutari", "satis_fiyati", "alis_fiyati", "komisyon",
    )

    /**
     * Same as HIDDEN_MUSTERI except that "tutar", "alis_fiyati" and "komisyon" are left visible
     * here.
     */
    val HIDDEN_CEKICI = setOf(
        "genel_notlar", "genel_not", "notlar", "not",
        "fiyat", "fiyat_onay", "fiyat_onayi", "onay", "onay_durumu",
        "odenen_cekici_tutari", "satis_fiyati",
    )

    /**
     * An empty set disables hiding entirely, so even "genel_not" keys show; this matches
     * MenuEntry's default of emptySet().
     */
    fun isHidden(key: String, hiddenKeys: Set<String>): Boolean {
        if (hiddenKeys.isEmpty()) return false
        val k = key.lowercase()
        // Matching is case-insensitive, and with any non-empty set a key such as "GENEL_NOTLAR_X"
        // is hidden through the substring check even if it is not listed.
        return k in hiddenKeys || k.contains("genel_not")
    }

    /** JSON ağacında gezip enlem/boylam çiftini bulur. */
    fun findCoords(element: JsonElement?): Pair<Double, Double>? {
        // Primitive elements never yield coordinates; only objects and arrays are searched.
        if (element == null || element.isJsonNull) return null
        if (element.isJsonObject) {
            val obj = element.asJsonObject
            val lat = numFor(obj, listOf(
                "latitude", "lat", "enlem", "cekici_latitude", "cekici_lat"))
            val lng = numFor(obj, listOf(
                "longitude", "lng", "lon", "boylam", "cekici_longitude", "cekici_lng"))
            // Both parts must be present, and (0,0) counts as missing, so an object sending zeros
            // falls through to the text fields and then to its children.
            if (lat != null && lng != null && !(lat == 0.0 && lng == 0.0)) return lat to lng
            // "enlem,boylam" tek-metin alanlarını dene (son_konum vb.)
            for (k in listOf("son_konum", "konum", "cekici_konum")) {
                // Non-primitive or absent fields are skipped; the text must be "lat,lng" with a
                // dot decimal, e.g. "41.01,28.97", because the comma separates the pair.
                val s = (obj.get(k) as? JsonPrimitive)?.asString ?: continue
                parseLatLng(s)?.let { return it }
            }
            // Depth-first search in entry order; the first nested match wins, so a parent's own
            // fields always beat any child's.
            for ((_, v) in obj.entrySet()) {
                findCoords(v)?.let { return it }
            }
        } else if (element.isJsonArray) {
            for (el in element.asJsonArray) findCoords(el)?.let { return it }
        }
        return null
    }

    /**
     * Keys are tried in list order, so "latitude" beats "lat" when both parse.
     */
    private fun numFor(obj: JsonObject, keys: List<String>): Double? {
        for (k in keys) {
            val v = obj.get(k) ?: continue
            if (v.isJsonNull || !v.isJsonPrimitive) continue
            // A decimal comma is accepted here ("41,5" becomes 41.5); booleans and non-numeric
            // text fail to parse, and the next key is tried.
            val d = v.asString.replace(",", ".").toDoubleOrNull()
            if (d != null) return d
        }
        return null
    }

    private fun parseLatLng(s: String): Pair<Double, Double>? {
        val parts = s.split(",")
        // "41.0,29.0,10" or text without a comma is rejected rather than partly read.
        if (parts.size != 2) return null
        val lat = parts[0].trim().toDoubleOrNull() ?: return null
        val lng = parts[1].trim().toDoubleOrNull() ?: return null
        if (lat == 0.0 && lng == 0.0) return null
        return lat to lng
    }

    /* — Etiketler — */

    private val labelMap = mapOf(
        "user" to "Bilgiler", "id" to "No", "ad" to "Ad", "adi" to "Adı", "isim" to "İsim", "isim_soyisim" to "İsim Soyisim",
        "unvan" to "Ünvan", "email" to "E-posta", "telefon" to "Telefon", "telefon2" to "Telefon 2",
        "telefon3" to "Telefon 3", "adres" to "Adres", "il" to "İl", "ilce" to "İlçe",
        "il_id" to "İl", "ilce_id" to "İlçe", "plaka" to "Plaka", "durum" to "Durum",
        "durum_text" to "Durum", "bakiye" to "Bakiye", "ciro" to "Ciro", "komisyon" to "Komisyon",
        "tutar" to "Tutar", "fiyat" to "Fiyat", "toplam" to "Toplam", "toplam_is" to "Toplam İş",
        "bu_ay" to "Bu Ay", "hakedis" to "Hakediş", "toplam_hakedis" to "Toplam Hakediş",
        "police_no" to "Poliçe No", "police" to "Poliçe", "paket" to "Paket", "paket_adi" to "Paket Adı",
        "kapsam" to "Kapsam", "limit" to "Limit", "kalan" to "Kalan", "kalan_gun" to "Kalan Gün",
        "baslik" to "Başlık", "aciklama" to "Açıklama", "mesaj" to "Mesaj", "tur" to "Tür",
        "tarih" to "Tarih", "olusturma_tarihi" to "Oluşturma Tarihi", "created_at" to "Oluşturma Tarihi",
        "updated_at" to "Güncelleme Tarihi", "banka" to "Banka", "banka_adi" to "Banka", "iban" to "IBAN",
        "hesap_sahibi" to "Hesap Sahibi", "bekleyen" to "Bekleyen", "odenen" to "Ödenen",
        "police_sayisi" to "Poliçe Sayısı", "bekleyen_talepler" to "Bekleyen Talepler", "rol" to "Rol",
        "cekici" to "Çekici", "cekici_telefon" to "Çekici Telefon", "hizmet" to "Hizmet",
        "aktivite" to "Aktivite", "firma_adi" to "Firma", "soyad" to "Soyad", "sehir" to "Şehir", "marka" to "Marka", "model" to "Model", "marka_model" to "Marka / Model",
        "baslangic_tarihi" to "Başlangıç",
        "bitis_tarihi" to "Bitiş", "aktif" to "Aktif",
        "kullanilan_hizmet" to "Kullanılan Hizmet", "hizmet_veren" to "Hizmet Veren", "varis_saati" to "Varış Saati",
        "musteri_telefon" to "Müşteri Telefon", "is_durumu" to "İş Durumu", "is_durumu_etiket" to "Durum",
        "odenen_cekici_tutari" to "Ödenen Tutar",
        "bu_ay_is" to "Bu Ay", "aktif_is" to "Aktif İş",
        "son_konum" to "Son Konum",
        "iconlar" to "Kapsam",
    )

    /**
     * Lookup is case-insensitive; unknown keys are title-cased word by word, e.g. "arac_sahibi"
     * becomes "Arac Sahibi".
     */
    fun label(key: String): String {
        labelMap[key.lowercase()]?.let { return it }
        return key.replace("_", " ").split(" ").joinToString(" ") {
            it.replaceFirstChar { c -> c.uppercase() }
        }
    }

    /* — Değer biçimleme — */

    fun stringValue(element: JsonElement?): String {
        // "-" stands in for both a missing key and an explicit JSON null.
        if (element == null || element.isJsonNull) return "-"
        if (element.isJsonPrimitive) {
            val p = element.asJsonPrimitive
            // Numbers and strings both go through asString, so 12.50 and "12.50" display alike
            // before the emergency-number check.
            return if (p.isBoolean) if (p.asBoolean) "Evet" else "Hayır"
            else fixAcilNumara(p.asString)
        }
        // Nested structures are summarised instead of expanded, e.g. a three-item array shows "3
        // kayıt".
        if (element.isJsonArray) return "${element.asJsonArray.size()} kayıt"
        if (element.isJsonObject) return "…"
        return element.toString()
    }

    // Eski acil numarasını güncel numarayla değiştirir.
    private const val ACIL_DISPLAY = "0850 555 01 00"
    /**
     * Only digits are compared, so the old number matches regardless of spaces or dashes in the
     * source text.
     */
    private val ESKI_ACIL_RAKAMLAR = setOf("08505550199")
    private fun fixAcilNumara(value: String): String =
        if (value.filter { it.isDigit() } in ESKI_ACIL_RAKAMLAR) ACIL_DISPLAY else value

    /* — Yapı yardımcıları — */

    fun asObject(e: JsonElement?): JsonObject? = if (e != null && e.isJsonObject) e.asJsonObject else null
    fun asArray(e: JsonElement?): JsonArray? = if (e != null && e.isJsonArray) e.asJsonArray else null

    /** Öğe/bölüm için okunur bir başlık üret. */
    fun titleOf(obj: JsonObject): String {
        // Keys are in priority order; the first non-null one is used even when its value is an
        // object, which then shows as "…".
        val keys = listOf("baslik", "police_no", "paket_adi", "paket",
            "isim_soyisim", "ad", "adi", "isim", "unvan", "banka_adi", "banka", "plaka")
        for (k in keys) {
            val v = obj.get(k)
            if (v != null && !v.isJsonNull) return stringValue(v)
        }
        // Falls back to the id with a "#" prefix, e.g. id 12 gives "#12".
        obj.get("id")?.let { if (!it.isJsonNull) return "#${stringValue(it)}" }
        return "Kayıt"
    }

    /** Nesnedeki tüm ilkel (iç içe olmayan) değerleri etiketli olarak döndür. */
    fun primitiveEntries(obj: JsonObject): List<Pair<String, String>> =
        obj.entrySet().filter { it.value == null || it.value.isJsonNull || it.value.isJsonPrimitive }
            .map { label(it.key) to stringValue(it.value) }

    /**
     * JSON null counts as primitive here, consistent with primitiveEntries keeping null-valued
     * fields.
     */
    fun isPrimitive(element: JsonElement): Boolean =
        element.isJsonNull || element is JsonPrimitive
}
