/*
 * Checks the rules the screens rest on, without the stub. AppRepository is built over an in-memory
 * ApiService that answers every call with one canned Retrofit response. Where the view model or
 * the worker need it, ServiceLocator's repository is swapped for that fake. The cases cover how
 * the repository turns envelopes, HTTP errors and exceptions into ApiResult, and how the active
 * job and login results are derived. They also cover the JsonUtils, StatusUtils and TrackingUtils
 * helpers, and which changes Notifier and the customer worker turn into notifications.
 */
package com.example.atakasistans

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.example.atakasistans.data.ApiResult
import com.example.atakasistans.data.AppRepository
import com.example.atakasistans.data.local.Session
import com.example.atakasistans.data.remote.ApiEnvelope
import com.example.atakasistans.data.remote.ApiService
import com.example.atakasistans.notify.MusteriBildirimWorker
import com.example.atakasistans.notify.Notifier
import com.example.atakasistans.ui.AppViewModel
import com.example.atakasistans.ui.AuthUiState
import com.example.atakasistans.ui.common.JsonUtils
import com.example.atakasistans.ui.common.StatusUtils
import com.example.atakasistans.ui.common.TrackingUtils
import com.google.gson.JsonNull
import com.google.gson.JsonParser
import java.io.IOException
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import retrofit2.Response

/** The rules the jobs rest on: safeCall, the active job, login results, JSON, states, notifications, the worker. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Counts calls on the fake ApiService. JUnit makes a new test instance per test, so the count
     * starts at 0 each time.
     */
    private var calls = 0

    private fun j(json: String) = JsonParser.parseString(json)
    /**
     * Builds a 200 answer with success true, the given data and the message 'tamam'.
     */
    private fun ok(json: String) = Response.success(ApiEnvelope(true, j(json), "tamam"))

    /** The app's repository over an ApiService that answers every call with [answer]. */
    private fun repo(answer: () -> Response<ApiEnvelope>) = AppRepository(object : ApiService {
        // answer runs on each call, so a throwing answer makes the call itself throw. calls rises
        // only after answer returns.
        override suspend fun get(dosya: String, params: Map<String, String>) = answer().also { calls++ }
        override suspend fun post(dosya: String, body: Map<String, Any?>) = answer().also { calls++ }
    })

    /** Puts [repository] where the view model and the worker take it from. */
    private fun useRepository(repository: AppRepository) {
        ServiceLocator.init(app)
        // Written by reflection after init, so later reads of ServiceLocator.repository return the
        // given fake.
        ServiceLocator::class.java.getDeclaredField("repository").apply { isAccessible = true }.set(ServiceLocator, repository)
    }

    /**
     * Collects the title and text of each posted notification as a set, so order is ignored and
     * identical pairs merge.
     */
    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .map { it.extras.getString(Notification.EXTRA_TITLE) to it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }.toSet()

    @Test
    fun safeCallKeepsTheServerMessageAndMapsTheRest() = runBlocking {
        val json = "application/json".toMediaType()
        // A success envelope becomes Success with its data and message unchanged.
        assertEquals(ApiResult.Success(j("""{"a":1}"""), "tamam"), repo { ok("""{"a":1}""") }.me())
        // success false with a message gives that message, with 200 as the status.
        assertEquals(ApiResult.Error("Şifre hatalı.", 200), repo { Response.success(ApiEnvelope(false, JsonNull.INSTANCE, "Şifre hatalı.")) }.me())
        // A default envelope with no message falls back to 'İşlem başarısız.'.
        assertEquals(ApiResult.Error("İşlem başarısız.", 200), repo { Response.success(ApiEnvelope()) }.me())
        // A 204 with no body names the status code in the message.
        assertEquals(ApiResult.Error("İstek başarısız (HTTP 204).", 204), repo { Response.success<ApiEnvelope>(204, null) }.me())
        // An error body in envelope shape passes its message through along with the HTTP status.
        assertEquals(ApiResult.Error("İş bulunamadı.", 404),
            repo { Response.error(404, """{"success":false,"message":"İş bulunamadı."}""".toResponseBody(json)) }.me())
        // A body that is not JSON falls back to a text chosen by status, here the one for 422.
        assertEquals(ApiResult.Error("Hatalı istek.", 422), repo { Response.error(422, "<html>".toResponseBody(null)) }.me())
        // A 401 with an empty body gives the invalid-session message.
        assertEquals(ApiResult.Error("Oturum geçersiz. Lütfen tekrar giriş yapın.", 401), repo { Response.error(401, "".toResponseBody(json)) }.me())
        // A thrown IOException becomes a connection message holding its text, with no status
        // given, so ApiResult.Error's default applies.
        assertEquals(ApiResult.Error("Bağlantı hatası: bağlantı reddedildi"), repo { throw IOException("bağlantı reddedildi") }.me())
    }

    @Test
    fun activeJobIsTheFirstActiveRecordInEitherShape() = runBlocking {
        // The rows in order: a closed job, an active state in mixed case, then onaylandi.
        val rows = """[{"id":1,"is_durumu":"teslim_edildi"},{"id":2,"is_durumu":"Yola_Cikildi"},{"id":3,"is_durumu":"onaylandi"}]"""
        // The first active row wins, giving id 2, which shows that state matching ignores case.
        assertEquals("2", repo { ok("""{"kayitlar":$rows}""") }.cekiciAktifAktiviteId())
        // A bare array is read the same way as one under kayitlar.
        assertEquals("2", repo { ok(rows) }.cekiciAktifAktiviteId())
        // Rows under any other key, here isler, are not found.
        assertNull(repo { ok("""{"isler":$rows}""") }.cekiciAktifAktiviteId())
        // Neither atandi nor a null state counts as active.
        assertNull(repo { ok("""[{"id":1,"is_durumu":"atandi"},{"id":4,"is_durumu":null}]""") }.cekiciAktifAktiviteId())
        // A failed call gives null rather than an error.
        assertNull(repo { throw IOException() }.cekiciAktifAktiviteId())
    }

    @Test
    fun loginResultAsksForOtpNeedsATokenAndTakesRoleAndNameFromTheUser() {
        fun login(answer: String): AuthUiState {
            useRepository(repo { ok(answer) })
            val vm = AppViewModel()
            vm.cekiciLogin("x", "y")
            // Runs queued main-thread work until the state leaves Loading.
            while (vm.authState.value == AuthUiState.Loading) shadowOf(Looper.getMainLooper()).idle()
            return vm.authState.value
        }
        // needs_otp without a token asks for the code and carries debug_otp along.
        assertEquals(AuthUiState.OtpSent("123456"), login("""{"needs_otp":true,"debug_otp":"123456"}"""))
        // A missing token fails even when a user is present.
        assertEquals(AuthUiState.Error("Token alınamadı."), login("""{"user":{"id":1}}"""))
        // A token wins over needs_otp: the state returns to Idle and the session is saved.
        assertEquals(AuthUiState.Idle, login("""{"needs_otp":true,"token":"t1","user":{"id":7,"rol":"musteri","ad":"Ali","soyad":"Kaya"}}"""))
        // The role comes from rol, the name from ad and soyad joined by a space, and the id
        // becomes text; there is no phone.
        assertEquals(Session("t1", "musteri", "Ali Kaya", null, "7"), ServiceLocator.sessionStore.session.value)
        login("""{"token":"t2","user":{"firma_adi":"","ad":"Ali","telefon":"0555"}}""")
        // Without rol, the role is that of the login used, cekici. An empty firma_adi is still
        // taken as the name over ad. telefon is kept, and the missing id stays null.
        assertEquals(Session("t2", "cekici", "", "0555", null), ServiceLocator.sessionStore.session.value)
    }

    @Test
    fun jsonHelpers() {
        // The 0,0 pair is passed over and the search goes on into the array. There, enlem and
        // boylam with comma decimals give 41.05 and 29.1.
        assertEquals(41.05 to 29.1, JsonUtils.findCoords(j("""{"a":{"lat":0,"lng":0},"b":[{"enlem":"41,05","boylam":"29,1"}]}""")))
        // A null latitude is skipped, and a 'lat, lon' string under son_konum is split and parsed.
        assertEquals(40.0 to 30.0, JsonUtils.findCoords(j("""{"latitude":null,"son_konum":"40.0, 30.0"}""")))
        // "0,0" counts as no position, and a string with four comma parts gives none either.
        assertNull(JsonUtils.findCoords(j("""{"son_konum":"0,0","konum":"41,0,29,0"}""")))
        // Key matching ignores case.
        assertTrue(JsonUtils.isHidden("Fiyat", JsonUtils.HIDDEN_MUSTERI))
        assertTrue(JsonUtils.isHidden("musteri_genel_notu", JsonUtils.HIDDEN_CEKICI))
        assertFalse(JsonUtils.isHidden("tutar", JsonUtils.HIDDEN_CEKICI))
        assertFalse(JsonUtils.isHidden("fiyat", emptySet()))
        // label turns POLICE_NO into 'Poliçe No', while arac_sahibi only gets spaces and capitals.
        assertEquals("Poliçe No", JsonUtils.label("POLICE_NO"))
        assertEquals("Arac Sahibi", JsonUtils.label("arac_sahibi"))
        // true shows as Evet, an array as its size followed by 'kayıt', and null as '-'.
        assertEquals("Evet", JsonUtils.stringValue(j("true")))
        assertEquals("3 kayıt", JsonUtils.stringValue(j("[1,2,3]")))
        assertEquals("-", JsonUtils.stringValue(JsonNull.INSTANCE))
        assertEquals("0850 555 01 00", JsonUtils.stringValue(j("\"0850 555 01 99\"")))
        // police_no wins over plaka as the title. With no usable title field the id gives '#42',
        // and an empty object gives 'Kayıt'.
        assertEquals("ATK-1", JsonUtils.titleOf(j("""{"plaka":"34","police_no":"ATK-1"}""").asJsonObject))
        assertEquals("#42", JsonUtils.titleOf(j("""{"id":42,"baslik":null}""").asJsonObject))
        assertEquals("Kayıt", JsonUtils.titleOf(j("{}").asJsonObject))
    }

    @Test
    fun statesMoveForwardUntilClosedAndTrackingMeasuresDistance() {
        // Follows nextStatus from atandi until it returns null, where generateSequence ends.
        val chain = generateSequence("atandi") { StatusUtils.nextStatus(it) }.toList()
        assertEquals(listOf("atandi", "onaylandi", "yola_cikildi", "devam_ediyor", "teslim_edildi"), chain)
        // iptal has no next state.
        assertNull(StatusUtils.nextStatus("iptal"))
        // isClosed ignores case, and isClosedText takes the shown label instead of the code.
        assertTrue(StatusUtils.isClosed("IPTAL"))
        assertFalse(StatusUtils.isClosed("devam_ediyor"))
        assertTrue(StatusUtils.isClosedText("Teslim Edildi"))
        // Two points about 351 km apart, checked within 5 km.
        assertEquals(351.0, TrackingUtils.distanceKm(41.0082, 28.9784, 39.9334, 32.8597), 5.0)
        // The same point twice gives a distance of 0.
        assertEquals(0.0, TrackingUtils.distanceKm(41.0, 29.0, 41.0, 29.0), 1e-9)
    }

    @Test
    fun driverIsToldOnlyOfJobsNewSinceTheFirstList() {
        // The permission is granted so the checks test Notifier's own choices rather than a
        // missing permission.
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        Notifier.checkCekiciAssignments(app, j("""{"kayitlar":[]}"""))
        Notifier.checkCekiciAssignments(app, j("""{"kayitlar":[{"id":1,"plaka":"34A"}]}"""))
        // Neither the empty first list nor the next one with job 1 posts anything.
        assertTrue(notifications().isEmpty())
        // Job 2 is new since the earlier lists and is announced with its plate and service; the
        // bare array form is read too.
        Notifier.checkCekiciAssignments(app, j("""[{"id":1},{"id":2,"plaka":"06B","hizmet":"Çekici"}]"""))
        // Seeing job 2 again adds no new pair.
        Notifier.checkCekiciAssignments(app, j("""[{"id":2,"plaka":"06B"}]"""))
        assertEquals(setOf("Yeni iş atandı" to "Plaka: 06B • Çekici"), notifications())
    }

    @Test
    fun customerIsToldOnlyOfChangedStates() {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        Notifier.checkMusteriStatuses(app, j("""[{"id":1,"is_durumu":"atandi","plaka":"34A"}]"""))
        Notifier.checkMusteriStatuses(app, j("""[{"id":1,"is_durumu":"atandi","plaka":"34A"},{"id":2,"is_durumu":"onaylandi"}]"""))
        // The first list is only recorded, and a newly seen job 2 posts nothing; only a changed
        // state is announced.
        assertTrue(notifications().isEmpty())
        Notifier.checkMusteriStatuses(app, j("""{"kayitlar":[{"id":1,"is_durumu":"yola_cikildi","plaka":"34A"},{"id":2,"is_durumu":"iptal"}]}"""))
        // Both jobs changed. The one with a plate gets it in the title, the one without gets the
        // general title, and each text shows the state's label.
        assertEquals(setOf("Çekici Durumu • 34A" to "Yeni durum: Yola Çıkıldı", "Çekici Durumu Güncellendi" to "Yeni durum: İptal"), notifications())
    }

    @Test
    fun workerAsksOnlyForASignedInCustomer() = runBlocking {
        // The fake answers an empty list to any call.
        useRepository(repo { ok("[]") })
        val worker = TestListenableWorkerBuilder<MusteriBildirimWorker>(app).build()
        // With no session, the worker succeeds without making any call.
        assertEquals(ListenableWorker.Result.success(), worker.doWork())
        ServiceLocator.sessionStore.save("t", "cekici", null, null, "1")
        assertEquals(ListenableWorker.Result.success(), worker.doWork())
        // A driver session is skipped too, so calls stays 0.
        assertEquals(0, calls)
        ServiceLocator.sessionStore.save("t", "musteri", null, null, "1")
        assertEquals(ListenableWorker.Result.success(), worker.doWork())
        // Only the customer session makes exactly one call.
        assertEquals(1, calls)
    }
}
