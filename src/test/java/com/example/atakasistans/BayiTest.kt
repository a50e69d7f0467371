package com.example.atakasistans

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.performClick
import com.example.atakasistans.data.remote.TokenHolder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs 1 (stored session), 5-11 and 24, signed in as the dealer. */
class BayiTest : AppTest("bayi") {
    @Test
    fun panelShowsSummaryCardsDonutAndSections() {
        waitText("Genel Bakış")
        waitText("Poliçe Sayısı")
        waitText("4100")
        waitText("Son Policeler")
    }

    @Test
    fun policiesOpenTheirDetailAndGoBack() {
        tab("Poliçeler")
        click("ATK-000101")
        waitText("Poliçe Detayı")
        waitText("Renault Clio")
        described("Geri").performClick()
        waitText("ATK-000132")
    }

    @Test
    fun balanceIsComputedFromMovements() {
        tab("Bakiye")
        waitText("Toplam Yukleme")
        waitText("8900")
        waitText("4100")
    }

    @Test
    fun requestDetailSendsAMessage() {
        tab("Talepler")
        click("Poliçe yazdırma sorunu")
        waitText("Talep #2")
        waitText("ATK-000132 numaralı poliçenin PDF çıktısı alınamıyor.")
        described("Gönder").assertIsNotEnabled()
        type("Mesaj...", "Sorun devam ediyor.")
        described("Gönder").performClick()
        waitText("Sorun devam ediyor.")
        described("Gönder").assertIsNotEnabled()
    }

    @Test
    fun newRequestShowsInTheList() {
        tab("Talepler")
        click("Yeni Talep")
        type("Tür", "genel")
        type("Başlık", "Fatura talebi")
        click("Gönder").assertIsNotEnabled()
        type("Mesaj", "Geçen ayın faturasını rica ederiz.")
        click("Gönder")
        waitText("Fatura talebi")
        waitText("Yeni Talep")
    }

    @Test
    fun everyAccountMenuEntryOpensItsDataAndGoesBack() {
        tab("Hesap")
        mapOf(
            "Profil" to "Kemal Arslan", "Bakiye Hareketleri" to "• 5000",
            "Aktiviteler" to "34ABC123", "Paketler" to "Platin Paket",
            "Raporlar" to "Ocak", "Duyurular" to "Yeni Platin Paket satışta", "Alt Kullanıcılar" to "Elif Arslan",
        ).forEach { (entry, shown) ->
            click(entry)
            waitText(shown, substring = true)
            described("Geri").performClick()
            waitText("Çıkış")
        }
    }

    @Test
    fun logoutReturnsToLoginAndLaterRequestsCarryNoToken() {
        tab("Hesap")
        click("Çıkış")
        waitText("Giriş Yap")
        assertNull(ServiceLocator.sessionStore.session.value.token)
        assertNull(TokenHolder.token)
        runBlocking { ServiceLocator.repository.ortakDuyurular() }
        assertEquals("logout", stub.requests().dropLast(1).last().get("action").asString)
        assertTrue(stub.requests().last().get("auth").isJsonNull)
    }

    @Test
    fun failedRequestShowsItsMessageAndRetryLoadsAgain() {
        stub.stop()
        tab("Bakiye")
        waitText("Bağlantı hatası", substring = true)
        stub.start()
        click("Tekrar dene")
        waitText("4100")
        stub.reset()
        described("Yenile").performClick()
        waitText("Oturum geçersiz. Lütfen tekrar giriş yapın.")
    }
}
