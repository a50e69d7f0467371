package com.example.atakasistans

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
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
        runCatching { compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() } }
            .onFailure { throw AssertionError("'$text' not shown; the screen shows: ${screenText()}") }
        return compose.onAllNodesWithText(text, substring)[0]
    }

    /** Every text on the screen, in order. */
    fun screenText(): List<String> = compose.onAllNodes(hasText("", substring = true), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    fun click(text: String) = waitText(text).apply { runCatching { performScrollTo() } }.performClick()

    /** Opens the bottom bar's tab (its icon carries the label). */
    fun tab(label: String) {
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription(label, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription(label, useUnmergedTree = true).performClick()
    }

    fun type(label: String, text: String) = waitText(label).performTextReplacement(text)

    companion object {
        val stub: ApiStub by lazy { ApiStub(ApiStub.defaultPort()).apply { start() } }
    }
}
