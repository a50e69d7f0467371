package com.example.atakasistans

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Notification
import android.app.NotificationManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.example.atakasistans.data.ApiResult
import com.example.atakasistans.location.LocationController
import com.example.atakasistans.stub.ApiStub
import com.google.gson.JsonObject
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts MainActivity against the API stand-in, reset for each test; with [rol] set, a session of
 * that role is stored first, as a restart after a login would find it.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest(private val rol: String? = null) {
    val app: AtakApplication get() = ApplicationProvider.getApplicationContext()
    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            stub.start()
            stub.reset()
            shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, POST_NOTIFICATIONS)
            // WorkManager keeps one instance per process: bind a test one to this test's app.
            WorkManagerTestInitHelper.initializeTestWorkManager(app)
            ServiceLocator.init(app)
            rol?.let { storeSession(it) }
        }

        override fun after() = LocationController.stop(app)
    }).around(compose)

    fun storeSession(rol: String) = runBlocking {
        val repo = ServiceLocator.repository
        val sonuc = when (rol) {
            "bayi" -> {
                val otp = data(repo.bayiLogin("atakbayi", "bayi123")).get("debug_otp").asString
                repo.bayiVerifyOtp("atakbayi", otp)
            }
            "cekici" -> repo.cekiciLogin("cekici1", "cekici123")
            else -> repo.musteriLogin("34ABC123", "musteri123")
        }
        val user = data(sonuc).getAsJsonObject("user")
        ServiceLocator.sessionStore.save(data(sonuc).get("token").asString, rol, "Test Kullanıcı", null, user.get("id").asString)
    }

    fun data(r: ApiResult<*>): JsonObject = ((r as ApiResult.Success).data as com.google.gson.JsonElement).asJsonObject

    /** Waits for [text] (the first match) to be composed, then returns it. */
    fun waitText(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        fun shown() = compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
        // A lazy list composes only what fits, so each one is scrolled to the text.
        fun scrolled() = compose.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().indices.any { i ->
            runCatching { compose.onAllNodes(hasScrollToNodeAction())[i].performScrollToIndex(0).performScrollToNode(hasText(text, substring)) }.isSuccess
        }
        runCatching { until { shown() || scrolled() && shown() } }
            .onFailure { throw AssertionError("'$text' not shown; the screen shows: ${screenText()}") }
        return compose.onAllNodesWithText(text, substring)[0]
    }

    /** Waits for [condition], running the main looper's messages (location callbacks) meanwhile. */
    fun until(condition: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /** Every text on the screen, in order. */
    fun screenText(): List<String> = compose.onAllNodes(hasText("", substring = true), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    fun click(text: String) = waitText(text).apply { runCatching { performScrollTo() } }.performClick()

    /** Waits for the node described as [desc] (an icon's label), then returns it. */
    fun described(desc: String, unmerged: Boolean = false): SemanticsNodeInteraction {
        until { compose.onAllNodesWithContentDescription(desc, useUnmergedTree = unmerged).fetchSemanticsNodes().isNotEmpty() }
        return compose.onNodeWithContentDescription(desc, useUnmergedTree = unmerged)
    }

    /** Opens the bottom bar's tab (its icon carries the label). */
    fun tab(label: String) = described(label, unmerged = true).performClick()

    fun type(label: String, text: String) = waitText(label).performTextReplacement(text)

    /** Sets the framework's position, as a GPS fix would. */
    fun fix(lat: Double, lng: Double) = shadowOf(app.getSystemService(LocationManager::class.java))
        .simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lng; accuracy = 5f; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() })

    fun notifications(): List<String> = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .map { it.extras.getString(Notification.EXTRA_TITLE).orEmpty() }

    companion object {
        val stub: ApiStub by lazy { ApiStub(ApiStub.defaultPort()).apply { start() } }
    }
}
