/*
 * Calls AppRepository straight against the local ApiStub, with no UI, and checks counts and texts
 * computed from stub-data.json. Each test starts from freshly reloaded data and no token, then
 * signs in through a login call whose token goes into TokenHolder. Calls inside a test depend on
 * their order: a profile update or password change made early is what later calls see.
 */
package com.example.atakasistans

import androidx.test.core.app.ApplicationProvider
import com.example.atakasistans.AppTest.Companion.stub
import com.example.atakasistans.data.ApiResult
import com.example.atakasistans.data.remote.TokenHolder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 25: every public call of AppRepository reaches its action on the stand-in and gets a computed answer. */
@RunWith(RobolectricTestRunner::class)
class RepositoryTest {
    /**
     * A getter, so each use reads ServiceLocator.repository as it stands after init in setUp.
     */
    private val repo get() = ServiceLocator.repository

    @Before
    fun setUp() {
        // start returns at once when the server already runs, so one stub serves every test. reset
        // then reloads stub-data.json and clears tokens, one-time codes and the request log.
        stub.start()
        stub.reset()
        ServiceLocator.init(ApplicationProvider.getApplicationContext())
        // Clearing the token keeps a session from an earlier test from signing this one in.
        TokenHolder.token = null
    }

    /**
     * The cast throws when the result is of the other kind, and that fails the test.
     */
    private fun obj(r: ApiResult<JsonElement>): JsonObject = (r as ApiResult.Success).data.asJsonObject
    /**
     * List actions answer with their rows under kayitlar.
     */
    private fun rows(r: ApiResult<JsonElement>) = obj(r).getAsJsonArray("kayitlar").map { it.asJsonObject }
    /**
     * Stores the answer's token; the calls that follow are signed in with it.
     */
    private fun signIn(r: ApiResult<JsonElement>) { TokenHolder.token = obj(r).get("token").asString }
    private fun error(r: ApiResult<JsonElement>) = (r as ApiResult.Error).message

    @Test
    fun publicAndDealerCalls() = runBlocking {
        assertEquals(3, rows(repo.ortakIller()).size)
        assertEquals(listOf("Kadıköy", "Üsküdar", "Beşiktaş"), rows(repo.ortakIlceler("34")).map { it.get("ad").asString })
        assertEquals("İl bulunamadı.", error(repo.ortakIlceler("99")))
        assertEquals(3, rows(repo.ortakPaketler()).size)
        assertEquals("Silver Paket", obj(repo.ortakPaketDetay("2")).get("paket_adi").asString)
        assertEquals(2, rows(repo.ortakDuyurular()).size)
        // Before any sign-in, a dealer action answers with the invalid-session message.
        assertEquals("Oturum geçersiz. Lütfen tekrar giriş yapın.", error(repo.bayiDashboard()))
        assertEquals("Bayi adı veya şifre hatalı.", error(repo.bayiLogin("atakbayi", "yanlis")))
        // The first login step answers with debug_otp, and passing it to bayiVerifyOtp yields the
        // token.
        signIn(repo.bayiVerifyOtp("atakbayi", obj(repo.bayiLogin("atakbayi", "bayi123")).get("debug_otp").asString))
        assertEquals("Atak Oto Bayi", obj(repo.me()).get("firma_adi").asString)
        assertEquals(4100, obj(repo.bayiDashboard()).get("bakiye").asInt)
        assertEquals(4100, obj(repo.bayiBakiye()).get("bakiye").asInt)
        // The update's own result is not checked; reading the profile back shows the new phone.
        repo.bayiProfilGuncelle(mapOf("telefon" to "0500 000 00 00"))
        assertEquals("0500 000 00 00", obj(repo.bayiProfil()).get("telefon").asString)
        assertEquals("Mevcut şifre hatalı.", error(repo.bayiSifreDegistir("yanlis", "yeni123")))
        // Only the kind of result matters here, so its data is not compared.
        assertEquals(ApiResult.Success::class, repo.bayiSifreDegistir("bayi123", "yeni123")::class)
        // The new password now works, and the dealer is again asked for a one-time code.
        assertEquals(true, obj(repo.bayiLogin("atakbayi", "yeni123")).get("needs_otp").asBoolean)
        assertEquals(listOf("ATK-000132", "ATK-000140"), rows(repo.bayiSiparisler(arama = "06xyz")).map { it.get("police_no").asString })
        assertEquals(listOf("ATK-000140"), rows(repo.bayiSiparisler(durum = "iptal")).map { it.get("police_no").asString })
        // toplam counts all 4 orders even though limit = 1 returns a single row.
        assertEquals(4, obj(repo.bayiSiparisler(limit = 1)).get("toplam").asInt)
        assertEquals("ATK-000101", obj(repo.bayiSiparisDetay("1")).get("police_no").asString)
        assertEquals("Poliçe bulunamadı.", error(repo.bayiSiparisDetay("5")))
        assertEquals(5, obj(repo.bayiAktiviteler()).get("toplam").asInt)
        assertEquals(2, rows(repo.bayiBakiyeHareketleri(limit = 2)).size)
        // Among the dealer's packages, Gold Paket has one sold policy.
        assertEquals(1, rows(repo.bayiPaketler()).first { it.get("paket_adi").asString == "Gold Paket" }.get("satilan_police").asInt)
        // No policy falls in the given year, so the report total is 0.
        assertEquals(0, obj(repo.bayiRaporlar("2024")).get("toplam_police").asInt)
        assertEquals(3, rows(repo.bayiDuyurular()).size)
        assertEquals(2, rows(repo.bayiAltKullanicilar()).size)
        assertEquals(1, rows(repo.talepListe("teknik")).size)
        // Creating a ticket returns its id; the first message plus one added message make two in
        // the detail.
        val id = obj(repo.talepOlustur(mapOf("tur" to "genel", "baslik" to "Fatura", "mesaj" to "Rica ederiz."))).get("id").asString
        repo.talepMesajEkle(id, "Ek bilgi.")
        assertEquals(2, obj(repo.talepDetay(id)).getAsJsonArray("mesajlar").size())
        assertEquals("Talep bulunamadı.", error(repo.talepDetay("3")))
        assertEquals(2, rows(repo.talepBankaHesaplar()).size)
        // After logout the token no longer signs calls in, so me answers with the invalid-session
        // message.
        repo.logout()
        assertEquals("Oturum geçersiz. Lütfen tekrar giriş yapın.", error(repo.me()))
    }

    @Test
    fun driverCalls() = runBlocking {
        // The driver gets a token straight from login, with no one-time code step.
        signIn(repo.cekiciLogin("cekici1", "cekici123"))
        assertEquals("Yılmaz Oto Kurtarma", obj(repo.cekiciProfil()).get("firma").asString)
        // Of five jobs, two count as active.
        obj(repo.cekiciOzet()).let { assertEquals(5, it.get("toplam_is").asInt); assertEquals(2, it.get("aktif_is").asInt) }
        // Only job 105 is cancelled.
        assertEquals(listOf("105"), rows(repo.cekiciIsler(durum = "iptal")).map { it.get("id").asString })
        assertEquals("101", repo.cekiciAktifAktiviteId())
        assertEquals("İş bulunamadı.", error(repo.cekiciIsDetay("106")))
        // Reports a status, a position and a note for job 101; the last history entry then carries
        // that status and latitude.
        repo.cekiciIsDurumGuncelle("101", "devam_ediyor", 41.0, 29.0, "Vardım")
        val gecmis = obj(repo.cekiciIsDetay("101")).getAsJsonObject("is").getAsJsonArray("durum_gecmisi").last().asJsonObject
        assertEquals("devam_ediyor" to 41.0, gecmis.get("durum").asString to gecmis.get("latitude").asDouble)
        // The location answer names the job it was filed under.
        assertEquals("101", obj(repo.cekiciKonumGonder(41.1, 29.1, "101", 5f, 90f, 3f)).get("aktivite_id").asString)
        // A driver's token is refused on a customer action.
        assertEquals("Bu işlem için yetkiniz yok.", error(repo.musteriAcil()))
    }

    @Test
    fun customerCalls() = runBlocking {
        signIn(repo.musteriLogin("34ABC123", "musteri123"))
        assertEquals(2, rows(repo.musteriPolicelerim()).size)
        // With an empty id, the detail comes back for the policy whose fixed end date is used on
        // the next line.
        val police = obj(repo.musteriPoliceDetay("")).getAsJsonObject("police")
        // kalan_gun must equal the days from today, so the stub's date handling and the test agree
        // on any run day.
        assertEquals(ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.of(2030, 12, 31)), police.get("kalan_gun").asLong)
        assertEquals("ATK-000057", obj(repo.musteriPoliceDetay("2")).getAsJsonObject("police").get("police_no").asString)
        assertEquals("0850 555 01 00", obj(repo.musteriAcil()).get("acil_hat").asString)
        assertEquals(3, rows(repo.musteriAktiviteler()).size)
        // The Çekici right has one use left.
        assertEquals(1, rows(repo.musteriHaklar()).first { it.get("baslik").asString == "Çekici" }.get("kalan").asInt)
    }
}
