/*
 * Wraps every server action in a suspend function that returns ApiResult<JsonElement>. Each public
 * method names a PHP script and an action string, then passes its arguments to getRequest as query
 * parameters or to postRequest as a body map. Both helpers add the "action" key and hand the
 * Retrofit call to safeCall. safeCall runs the call on Dispatchers.IO and turns the envelope, the
 * HTTP status or a thrown exception into Success or Error. The only state is the injected
 * ApiService, and cekiciAktifAktiviteId builds on cekiciIsler.
 */
package com.example.atakasistans.data

import com.example.atakasistans.data.remote.ApiEnvelope
import com.example.atakasistans.data.remote.ApiService
import com.example.atakasistans.data.remote.RetrofitProvider
import com.google.gson.Gson
import com.google.gson.JsonElement
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Response

/**
 * Tüm API endpoint'lerini sarmalayan merkezi repository.
 * PHP dosyalarının (auth, bayi, cekici, musteri, talepler, ortak) action'larını
 * suspend fonksiyonlarla sunar. Retrofit çağrıları IO dispatcher'da yürütülür
 * ve sonuç [ApiResult] olarak döner — tek catch noktasında güvenli hata yönetimi.
 *
 * Kullanım:
 *   val sonuc = repo.bayiLogin(ad, sifre)
 *   when (sonuc) { is ApiResult.Success -> ...; is ApiResult.Error -> ... }
 */
class AppRepository(private val api: ApiService = RetrofitProvider.api) {

    // ---------------------------------------------------------------
    // İSTEK SARMALAYICILAR
    // ---------------------------------------------------------------

    private suspend fun getRequest(
        dosya: String,
        eylem: String,
        parametreler: Map<String, String> = emptyMap()
    ): ApiResult<JsonElement> {
        // "action" is put before putAll, so a caller key named "action" would replace it. For
        // example, id "7" for siparis-detay becomes the query {action=siparis-detay, id=7}.
        return safeCall {
            val tamParam = HashMap<String, String>().apply {
                put("action", eylem)
                putAll(parametreler)
            }
            api.get(dosya, tamParam)
        }
    }

    /**
     * Same shape as getRequest, but values are Any? so numbers and nulls can travel in the body;
     * how they are encoded is up to ApiService.post.
     */
    private suspend fun postRequest(
        dosya: String,
        eylem: String,
        govde: Map<String, Any?> = emptyMap()
    ): ApiResult<JsonElement> {
        // The map is built inside the lambda, so it is assembled on the IO dispatcher that
        // safeCall switches to.
        return safeCall {
            val tamGovde = HashMap<String, Any?>().apply {
                put("action", eylem)
                putAll(govde)
            }
            api.post(dosya, tamGovde)
        }
    }

    /**
     * Tüm API çağrılarının tek bir merkezden hata yönetimiyle geçmesi için.
     * Ağ hataları, HTTP hataları ve zarf (success=false) durumları burada yakalanır.
     */
    private suspend fun safeCall(
        istek: suspend () -> Response<ApiEnvelope>
    ): ApiResult<JsonElement> = withContext(Dispatchers.IO) {
        try {
            // Any exception thrown here, including network failures, skips to the catch below. A
            // bad error body cannot throw, because runCatching turns a parse failure into a null
            // envelope.
            val yanıt = istek()
            // Retrofit leaves body() empty for a non-2xx status; its envelope is in errorBody().
            val zarf = yanıt.body() ?: yanıt.errorBody()?.let { runCatching { Gson().fromJson(it.charStream(), ApiEnvelope::class.java) }.getOrNull() }
            // Success needs both a 2xx status and a parsed envelope. A 200 with an empty body
            // reaches the else branch and yields "İstek başarısız (HTTP 200)." with code 200.
            if (yanıt.isSuccessful && zarf != null) {
                if (zarf.success) {
                    // The envelope's data and message are passed through unchanged, with no
                    // further checks.
                    ApiResult.Success(zarf.data, zarf.message)
                } else {
                    // A 2xx whose envelope says success=false is still an Error, and it keeps the
                    // real status code.
                    ApiResult.Error(zarf.message ?: "İşlem başarısız.", yanıt.code())
                }
            } else {
                // Geçersiz zarf bile olsa sunucunun message alanı korunur.
                val mesaj = zarf?.message ?: hataMesaji(yanıt.code())
                // For example, a 401 whose envelope has no message becomes Error("Oturum geçersiz.
                // Lütfen tekrar giriş yapın.", 401).
                ApiResult.Error(mesaj, yanıt.code())
            }
        } catch (e: Exception) {
            // No status code is given here because no response exists; the text comes from the
            // exception or a fixed fallback.
            ApiResult.Error("Bağlantı hatası: ${e.localizedMessage ?: "bilinmeyen hata"}")
        }
    }

    /**
     * Used only when there is no envelope message. 400 and 422 share one text, and any other code,
     * such as 503, gets the generic form with the number.
     */
    private fun hataMesaji(kod: Int): String = when (kod) {
        400, 422 -> "Hatalı istek."
        401 -> "Oturum geçersiz. Lütfen tekrar giriş yapın."
        403 -> "Bu işlem için yetkiniz yok."
        404 -> "Kayıt bulunamadı."
        500 -> "Sunucu hatası."
        else -> "İstek başarısız (HTTP $kod)."
    }

    // ===============================================================
    // auth.php — Giriş ve oturum
    // ===============================================================

    suspend fun bayiLogin(ad: String, sifre: String) =
        postRequest("auth.php", "bayi-login", mapOf("ad" to ad, "sifre" to sifre))

    /** OTP doğrulama endpoint'i. */
    suspend fun bayiVerifyOtp(ad: String, kod: String) =
        postRequest("auth.php", "bayi-verify-otp", mapOf("ad" to ad, "kod" to kod))

    /**
     * Each role logs in with different body keys: bayi sends ad, cekici sends kullanici_adi and
     * musteri sends plaka.
     */
    suspend fun cekiciLogin(kullaniciAdi: String, sifre: String) =
        postRequest("auth.php", "cekici-login", mapOf("kullanici_adi" to kullaniciAdi, "sifre" to sifre))

    suspend fun musteriLogin(plaka: String, sifre: String) =
        postRequest("auth.php", "musteri-login", mapOf("plaka" to plaka, "sifre" to sifre))

    /**
     * Sends only the action, so the session is identified by whatever the Retrofit client
     * attaches.
     */
    suspend fun me() = getRequest("auth.php", "me")

    /**
     * A POST with a body that holds nothing but the action.
     */
    suspend fun logout() = postRequest("auth.php", "logout")

    // ===============================================================
    // bayi.php — Bayi (acente) yönetim paneli
    // ===============================================================

    suspend fun bayiDashboard() = getRequest("bayi.php", "dashboard")

    suspend fun bayiProfil() = getRequest("bayi.php", "profil")

    suspend fun bayiProfilGuncelle(fields: Map<String, Any?>) =
        postRequest("bayi.php", "profil-guncelle", fields)

    suspend fun bayiSifreDegistir(eski: String, yeni: String) =
        postRequest("bayi.php", "sifre-degistir", mapOf("eski_sifre" to eski, "yeni_sifre" to yeni))

    suspend fun bayiSiparisler(sayfa: Int = 1, limit: Int = 20, arama: String? = null, durum: String? = null) =
        getRequest(
            "bayi.php", "siparisler",
            buildMap {
                // Paging values are always sent as strings, even when left at their defaults.
                put("sayfa", sayfa.toString())
                put("limit", limit.toString())
                // Null or blank filters are left out entirely instead of being sent empty.
                if (!arama.isNullOrBlank()) put("arama", arama)
                if (!durum.isNullOrBlank()) put("durum", durum)
            }
        )

    suspend fun bayiSiparisDetay(id: String) =
        getRequest("bayi.php", "siparis-detay", mapOf("id" to id))

    suspend fun bayiAktiviteler(sayfa: Int = 1, limit: Int = 20) =
        getRequest("bayi.php", "aktiviteler", mapOf("sayfa" to sayfa.toString(), "limit" to limit.toString()))

    suspend fun bayiBakiye() = getRequest("bayi.php", "bakiye")

    suspend fun bayiBakiyeHareketleri(sayfa: Int = 1, limit: Int = 20) =
        getRequest("bayi.php", "bakiye-hareketleri", mapOf("sayfa" to sayfa.toString(), "limit" to limit.toString()))

    suspend fun bayiPaketler() = getRequest("bayi.php", "paketler")

    /**
     * With no year the map is empty, so only "action" reaches the server.
     */
    suspend fun bayiRaporlar(yil: String? = null) =
        getRequest("bayi.php", "raporlar", buildMap { if (!yil.isNullOrBlank()) put("yil", yil) })

    suspend fun bayiDuyurular() = getRequest("bayi.php", "duyurular")

    suspend fun bayiAltKullanicilar() = getRequest("bayi.php", "alt-kullanicilar")

    // ===============================================================
    // cekici.php — Çekici aracı uygulaması
    // ===============================================================

    suspend fun cekiciProfil() = getRequest("cekici.php", "profil")

    suspend fun cekiciOzet() = getRequest("cekici.php", "ozet")

    /**
     * Defaults to a page of 100, not 20. cekiciAktifAktiviteId calls this with defaults, so it
     * only scans the first 100 records.
     */
    suspend fun cekiciIsler(sayfa: Int = 1, limit: Int = 100, durum: String? = null) =
        getRequest("cekici.php", "isler", buildMap {
            put("sayfa", sayfa.toString())
            put("limit", limit.toString())
            if (!durum.isNullOrBlank()) put("durum", durum)
        })

    suspend fun cekiciIsDetay(id: String) =
        getRequest("cekici.php", "is-detay", mapOf("id" to id))

    /**
     * Çekici işleri listesinden aktif işin (onaylandi / yola_cikildi / devam_ediyor)
     * id değerini çıkarır. Hiç aktif iş yoksa null döner.
     */
    suspend fun cekiciAktifAktiviteId(): String? {
        val sonuc = cekiciIsler()
        // Any Error, or Success with null data, returns null, so a failed request looks the same
        // as having no active job.
        val gövde = (sonuc as? ApiResult.Success)?.data ?: return null
        // Accepts either an object holding a "kayitlar" array or a bare array. Any other shape
        // means no result.
        val kayıtlar = when {
            gövde.isJsonObject && gövde.asJsonObject.get("kayitlar")?.isJsonArray == true ->
                gövde.asJsonObject.getAsJsonArray("kayitlar")
            gövde.isJsonArray -> gövde.asJsonArray
            else -> return null
        }
        val aktifDurumlar = setOf("onaylandi", "yola_cikildi", "devam_ediyor")
        for (eleman in kayıtlar) {
            if (!eleman.isJsonObject) continue
            val obj = eleman.asJsonObject
            // A missing or JSON-null status is skipped. Lowercasing lets "Yola_Cikildi" match
            // "yola_cikildi".
            val durum = obj.get("is_durumu")?.takeIf { !it.isJsonNull }?.asString?.lowercase()
            if (durum in aktifDurumlar) {
                // Returns the first active record in list order. If that record has no id, the
                // result is null and later records are not checked.
                return obj.get("id")?.takeIf { !it.isJsonNull }?.asString
            }
        }
        return null
    }

    suspend fun cekiciIsDurumGuncelle(
        aktiviteId: String,
        durum: String,
        latitude: Double? = null,
        longitude: Double? = null,
        aciklama: String? = null
    ) = postRequest("cekici.php", "is-durum-guncelle", buildMap {
        put("aktivite_id", aktiviteId)
        put("durum", durum)
        // Latitude and longitude are added separately, so one can be sent without the other.
        if (latitude != null) put("latitude", latitude)
        if (longitude != null) put("longitude", longitude)
        // A blank description is dropped, just like a null one.
        if (!aciklama.isNullOrBlank()) put("aciklama", aciklama)
    })

    suspend fun cekiciKonumGonder(
        latitude: Double,
        longitude: Double,
        aktiviteId: String? = null,
        hiz: Float? = null,
        yon: Float? = null,
        dogruluk: Float? = null
    ) = postRequest("cekici.php", "konum-gonder", buildMap {
        // Coordinates are always sent. The optional Float readings are added only when non-null,
        // and aktivite_id only when not blank.
        put("latitude", latitude)
        put("longitude", longitude)
        if (!aktiviteId.isNullOrBlank()) put("aktivite_id", aktiviteId)
        if (hiz != null) put("hiz", hiz)
        if (yon != null) put("yon", yon)
        if (dogruluk != null) put("dogruluk", dogruluk)
    })

    // ===============================================================
    // musteri.php — Müşteri portalı
    // ===============================================================

    suspend fun musteriPolicelerim() = getRequest("musteri.php", "policelerim")

    /** Boş id gönderilmez. */
    suspend fun musteriPoliceDetay(id: String) =
        getRequest("musteri.php", "police-detay", buildMap {
            // A blank id produces a request carrying only the action, and the server's reply
            // decides the outcome.
            if (id.isNotBlank()) put("id", id)
        })

    suspend fun musteriAcil() = getRequest("musteri.php", "acil")

    suspend fun musteriAktiviteler() = getRequest("musteri.php", "aktiviteler")

    suspend fun musteriHaklar() = getRequest("musteri.php", "haklar")

    // ===============================================================
    // talepler.php — Destek talepleri
    // ===============================================================

    suspend fun talepListe(tur: String? = null) =
        getRequest("talepler.php", "liste", buildMap { if (!tur.isNullOrBlank()) put("tur", tur) })

    /**
     * The id is sent as given, even if it is blank.
     */
    suspend fun talepDetay(id: String) =
        getRequest("talepler.php", "detay", mapOf("id" to id))

    /** Yeni talep oluşturur. */
    suspend fun talepOlustur(fields: Map<String, Any?>) =
        postRequest("talepler.php", "olustur", fields)

    /**
     * Body keys are talep_id and mesaj; both are always sent.
     */
    suspend fun talepMesajEkle(talepId: String, mesaj: String) =
        postRequest("talepler.php", "mesaj-ekle", mapOf("talep_id" to talepId, "mesaj" to mesaj))

    /**
     * A parameterless GET like the other list calls.
     */
    suspend fun talepBankaHesaplar() = getRequest("talepler.php", "banka-hesaplar")

    // ===============================================================
    // ortak.php — Ortak veriler
    // ===============================================================

    suspend fun ortakIller() = getRequest("ortak.php", "iller")

    /**
     * The province id goes out under il_id.
     */
    suspend fun ortakIlceler(ilId: String) =
        getRequest("ortak.php", "ilceler", mapOf("il_id" to ilId))

    /**
     * Same action name as bayiPaketler, but it is served by ortak.php.
     */
    suspend fun ortakPaketler() = getRequest("ortak.php", "paketler")

    /**
     * Detail lookup by id, sent unchecked.
     */
    suspend fun ortakPaketDetay(id: String) =
        getRequest("ortak.php", "paket-detay", mapOf("id" to id))

    /**
     * The shared announcements list, separate from bayiDuyurular.
     */
    suspend fun ortakDuyurular() = getRequest("ortak.php", "duyurular")
}
