package com.example.atakasistans

import android.content.Intent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import com.example.atakasistans.location.LocationController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Jobs 12-17, signed in as the tow-truck driver. */
class CekiciTest : AppTest("cekici") {
    private fun job(id: Int) = stub.data().getAsJsonArray("isler").map { it.asJsonObject }.first { it.get("id").asInt == id }
    private fun absent(text: String) = compose.onAllNodesWithText(text).assertCountEquals(0)

    @Test
    fun jobsShowSummaryDonutAndEachFilterItsShare() {
        waitText("İş Dağılımı")
        waitText("Toplam İş")
        waitText("Yol Yardımı")
        absent("Lastik Değişimi")
        click("Tamamlananlar")
        waitText("Lastik Değişimi")
        absent("Yol Yardımı")
        click("Tümü")
        waitText("Yol Yardımı")
        waitText("Lastik Değişimi")
    }

    @Test
    fun sendNowPostsThePositionOnTheActiveJob() {
        waitText("İş Dağılımı")
        LocationController.stop(app) // only the card sends now
        fix(41.0082, 28.9784)
        click("Konumu Şimdi Gönder")
        // No scrolling here: the card's message lives only while the card is composed.
        until { "Konum: 41.0082, 28.9784" in screenText() }
        until { job(101).get("son_konum").isJsonObject }
        assertEquals(41.0082, job(101).getAsJsonObject("son_konum").get("latitude").asDouble, 1e-9)
    }

    @Test
    fun jobDetailAdvancesCancelsAndThenOffersNoActions() {
        fix(40.99, 29.03)
        click("34ABC123")
        waitText("İş Detayı")
        waitText("Yola Çıkıldı")
        click("Ara")
        assertEquals(Intent.ACTION_DIAL, shadowOf(app).nextStartedActivity.action)
        click("Haritada Aç")
        assertTrue(shadowOf(app).nextStartedActivity.data.toString().startsWith("geo:0,0?q=Ba"))
        click("Konumu Gönder")
        until { job(101).get("son_konum").isJsonObject }
        click("Devam Ediyor")
        until { compose.onAllNodesWithText("Devam Ediyor").fetchSemanticsNodes().size >= 2 }
        assertEquals(40.99, job(101).getAsJsonArray("durum_gecmisi").last().asJsonObject.get("latitude").asDouble, 1e-9)
        click("İşi İptal Et")
        waitText("İptal")
        absent("Konumu Gönder")
        absent("Durum Güncelle")
        assertEquals("iptal", job(101).get("is_durumu").asString)
    }

    @Test
    fun backgroundSharingSendsUpdatesWhileSignedInOnly() {
        waitText("İş Dağılımı")
        fix(41.05, 29.0)
        until { job(101).get("son_konum").isJsonObject }
        tab("Hesap")
        click("Çıkış")
        waitText("Giriş Yap")
        fix(39.9, 32.8)
        compose.waitForIdle()
        Thread.sleep(500)
        assertEquals(41.05, job(101).getAsJsonObject("son_konum").get("latitude").asDouble, 1e-9)
    }

    @Test
    fun newlyAssignedJobRaisesOneNotification() {
        waitText("İş Dağılımı")
        until { app.getSharedPreferences("atak_notif", 0).getBoolean("cekici_init", false) }
        stub.data().getAsJsonArray("isler").add(com.google.gson.JsonParser.parseString(
            """{"id": 107, "police_id": 1, "cekici_id": 1, "hizmet": "Çekici", "tarih": "2026-12-16 10:00", "is_durumu": "atandi"}"""))
        compose.mainClock.advanceTimeBy(15_000)
        until { notifications().isNotEmpty() }
        compose.mainClock.advanceTimeBy(15_000)
        compose.waitForIdle()
        assertEquals(listOf("Yeni iş atandı"), notifications())
    }

    @Test
    fun accountProfileHidesDriverOnlyKeys() {
        tab("Hesap")
        waitText("Çekici")
        click("Profil")
        waitText("Yılmaz Oto Kurtarma")
        absent("Gece vardiyasını tercih ediyor.")
    }
}
