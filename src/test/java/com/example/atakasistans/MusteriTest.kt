/*
 * Drives the customer's tabs against the stub. Mid-test it changes the stub's live data to stand
 * for a driver sharing a position or a job changing state, then lets clock time or the worker pick
 * the change up. Intents that the buttons start are read back from Robolectric's shadow
 * application. The notification worker is looked up in WorkManager under its unique name and is
 * also run directly.
 */
package com.example.atakasistans

import android.content.Intent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.example.atakasistans.notify.MusteriBildirimWorker
import com.google.gson.JsonParser
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Jobs 18-23, signed in as the customer. */
class MusteriTest : AppTest("musteri") {
    /**
     * Adds son_konum to the first driver in the stub's live data. Every later answer includes it,
     * so the next poll sees a shared position.
     */
    private fun driverSharesPosition() = stub.data().getAsJsonArray("cekiciler")[0].asJsonObject
        .add("son_konum", JsonParser.parseString("""{"latitude": 41.02, "longitude": 29.05}"""))

    /**
     * single() throws while nothing is registered under this name, and also if more than one info
     * comes back.
     */
    private fun work() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("atak_musteri_bildirim").get().single()

    @Test
    fun policyTabShowsDaysCoverageHistoryAndPollsTheTruck() {
        fix(40.99, 29.02)
        // The day count is computed the same way the screen shows it, from today to the policy's
        // fixed end date, so the check holds on any run day.
        waitText(ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.of(2030, 12, 31)).toString())
        waitText("Gün Kaldı")
        waitText("ATK-000101")
        waitText("Türkiye genelinde 7/24 yol yardımı.", substring = true)
        // The coverage text arrives as HTML, and no node may show a raw <p> tag.
        compose.onAllNodesWithText("<p>", substring = true).assertCountEquals(0)
        waitText("Hizmet Geçmişi")
        waitText("Çekici konumu henüz paylaşılmadı.")
        driverSharesPosition()
        // Moves the Compose clock 15 s forward so the next poll runs and the distance and arrival
        // time appear.
        compose.mainClock.advanceTimeBy(15_000)
        waitText("Mesafe")
        waitText("Tahmini Varış")
        click("Haritada Aç")
        assertEquals("geo:41.02,29.05?q=41.02,29.05(Çekici)", shadowOf(app).nextStartedActivity.data.toString())
        click("Yol Tarifi")
        assertEquals("google.navigation:q=41.02,29.05", shadowOf(app).nextStartedActivity.data.toString())
        click("Acil Yol Yardım — 0850 123 45 67")
        // The dial URI carries the hotline number with its spaces removed.
        shadowOf(app).nextStartedActivity.let { assertEquals(Intent.ACTION_DIAL, it.action); assertEquals("tel:08501234567", it.data.toString()) }
    }

    @Test
    fun policiesListOpensEachAsDetailWithBack() {
        tab("Poliçelerim")
        click("ATK-000057")
        waitText("Poliçe Detayı")
        waitText("Süresi Doldu")
        described("Geri").performClick()
        waitText("ATK-000101")
        compose.onAllNodesWithText("Müşteri SMS ile bilgilendirildi.").assertCountEquals(0)
    }

    @Test
    fun activitiesShowWaitingLineThenTrackingCard() {
        tab("Aktiviteler")
        waitText("Yola Çıkıldı")
        waitText("Teslim Edildi")
        waitText("Çekici atandı. Konum paylaşımı başladığında harita burada görünecek.")
        driverSharesPosition()
        compose.mainClock.advanceTimeBy(15_000)
        waitText("Çekici Konumu")
    }

    @Test
    fun workerIsScheduledAndNotifiesAChangedStateOnce() {
        waitText("Gün Kaldı")
        // runCatching turns the throw from single(), while nothing is queued yet, into false, so
        // until keeps waiting.
        until { runCatching { work().state == WorkInfo.State.ENQUEUED }.getOrDefault(false) }
        val worker = TestListenableWorkerBuilder<MusteriBildirimWorker>(app).build()
        // The first run only records the current states, so no notification appears yet.
        runBlocking { worker.doWork() }
        assertTrue(notifications().isEmpty())
        stub.data().getAsJsonArray("isler")[0].asJsonObject.addProperty("is_durumu", "devam_ediyor")
        // Two runs after one change give exactly one notification, because the second run sees a
        // state that is already recorded.
        runBlocking { worker.doWork(); worker.doWork() }
        assertEquals(listOf("Çekici Durumu • 34ABC123"), notifications())
    }

    @Test
    fun accountShowsNameAndRoleAndLogoutCancelsTheWorker() {
        tab("Hesap")
        waitText("Test Kullanıcı")
        waitText("Müşteri")
        click("Çıkış")
        waitText("Giriş Yap")
        // Logging out must cancel the unique work, not just leave it queued.
        until { work().state == WorkInfo.State.CANCELLED }
    }
}
