/*
 * Holds the app-wide session and runs the login and logout actions for the three user types. The
 * session flow from the store is shared eagerly, and the init collector copies each emitted token
 * into TokenHolder and marks startup as done. Each login call goes through launchAuth, which sets
 * Loading and runs the repository call in viewModelScope. handleLoginResult then moves authState
 * to OtpSent or Error, or saves the session and returns to Idle. Logout clears both the token and
 * the store.
 */
package com.example.atakasistans.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.example.atakasistans.ServiceLocator
import com.example.atakasistans.data.ApiResult
import com.example.atakasistans.data.local.Session
import com.example.atakasistans.data.remote.TokenHolder
import com.google.gson.JsonElement
import com.google.gson.JsonObject

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Uygulama geneli oturum + auth aksiyonlarını taşır.
 */
class AppViewModel : ViewModel() {
    private val repo = ServiceLocator.repository
    private val store = ServiceLocator.sessionStore

    /**
     * Eager sharing starts collecting at construction, so the value is an empty Session() until
     * the store first emits.
     */
    val session: StateFlow<Session> =
        store.session.stateIn(viewModelScope, SharingStarted.Eagerly, Session())

    private val _authState = MutableStateFlow<AuthUiState>(AuthUiState.Idle)
    val authState: StateFlow<AuthUiState> = _authState.asStateFlow()

    /** Açılışta kayıtlı token yüklendi mi? */
    private val _bootstrapped = MutableStateFlow(false)
    val bootstrapped: StateFlow<Boolean> = _bootstrapped.asStateFlow()

    init {
        // Kayıtlı oturumu belleğe al.
        viewModelScope.launch {
            // Every emission, including those after save or clear, rewrites TokenHolder.token;
            // bootstrapped turns true on the first emission and never goes back to false.
            store.session.collect { s ->
                TokenHolder.token = s.token
                _bootstrapped.value = true
            }
        }
    }

    fun resetAuthState() {
        _authState.value = AuthUiState.Idle
    }

    // --- Bayi ---
    fun bayiLogin(ad: String, sifre: String) = launchAuth { 
        // Only the name is trimmed; the password is passed as typed.
        handleLoginResult(repo.bayiLogin(ad.trim(), sifre), "bayi") 
    }

    fun bayiVerifyOtp(ad: String, kod: String) = launchAuth {
        handleLoginResult(repo.bayiVerifyOtp(ad.trim(), kod.trim()), "bayi")
    }

    // --- Çekici ---
    fun cekiciLogin(kullaniciAdi: String, sifre: String) = launchAuth {
        handleLoginResult(repo.cekiciLogin(kullaniciAdi.trim(), sifre), "cekici")
    }

    // --- Müşteri (plaka) ---
    fun musteriLogin(plaka: String, sifre: String) = launchAuth {
        // The plate is normalised before sending, e.g. " 34abc12 " becomes "34ABC12".
        handleLoginResult(repo.musteriLogin(plaka.trim().uppercase(), sifre), "musteri")
    }

    fun logout() {
        viewModelScope.launch {
            // A failing remote logout is swallowed, so the local token and stored session are
            // cleared either way.
            runCatching { repo.logout() }
            TokenHolder.token = null
            store.clear()
            _authState.value = AuthUiState.Idle
        }
    }

    /**
     * Loading is set synchronously before the coroutine starts; the block itself must move the
     * state out of Loading.
     */
    private fun launchAuth(block: suspend () -> Unit) {
        _authState.value = AuthUiState.Loading
        viewModelScope.launch { block() }
    }

    /**
     * Login cevabını işler:
     * - needs_otp && !token → OTP adımı (debug_otp yakala)
     * - token varsa → oturumu kaydet, Idle'a dön
     */
    private suspend fun handleLoginResult(
        result: ApiResult<JsonElement>,
        fallbackRole: String,
        fallbackPhone: String? = null
    ) {
        when (result) {
            is ApiResult.Error -> _authState.value = AuthUiState.Error(result.message)
            is ApiResult.Success -> {
                val data = asObjectOrNull(result.data)
                // A missing or JSON-null needs_otp counts as false, and a non-object payload makes
                // data null, so every field below falls back.
                val needsOtp = data?.get("needs_otp")?.takeUnless { it.isJsonNull }?.asBoolean ?: false
                val token = data?.get("token")?.takeUnless { it.isJsonNull }?.asString

                // The OTP step is taken only when the server asks for it and sends no token; if
                // both are present, the token path wins.
                if (needsOtp && token.isNullOrBlank()) {
                    // OTP adımı
                    val debugOtp = data?.get("debug_otp")?.takeUnless { it.isJsonNull }?.asString
                    _authState.value = AuthUiState.OtpSent(debugOtp = debugOtp)
                    return
                }
                if (token.isNullOrBlank()) {
                    _authState.value = AuthUiState.Error("Token alınamadı.")
                    return
                }
                val user = data?.get("user")?.takeIf { it.isJsonObject }?.asJsonObject
                // If user or rol is absent, the role string supplied by the calling login method
                // is stored instead.
                val role = user?.get("rol")?.takeUnless { it.isJsonNull }?.asString ?: fallbackRole
                val name = user?.let { extractName(it) }
                val phone = user?.get("telefon")?.takeUnless { it.isJsonNull }?.asString ?: fallbackPhone
                val id = user?.get("id")?.takeUnless { it.isJsonNull }?.asString

                // The token is set here before saving so requests can use it at once; the store
                // emission later sets the same value again through the init collector.
                TokenHolder.token = token
                store.save(token = token, role = role, name = name, phone = phone, userId = id)
                _authState.value = AuthUiState.Idle
            }
        }
    }

    private fun extractName(user: JsonObject): String? {
        // Name precedence is firma_adi, then ad with soyad, then the listed keys in order; e.g. ad
        // "Ali" with no soyad gives "Ali".
        user.get("firma_adi")?.takeUnless { it.isJsonNull }?.let { return it.asString }
        val ad = user.get("ad")?.takeUnless { it.isJsonNull }?.asString
        val soyad = user.get("soyad")?.takeUnless { it.isJsonNull }?.asString
        // A blank ad skips the pair and moves on to the fallback keys.
        if (!ad.isNullOrBlank()) return if (!soyad.isNullOrBlank()) "$ad $soyad" else ad
        listOf("isim_soyisim", "adi", "isim", "unvan").forEach { key ->
            user.get(key)?.takeUnless { it.isJsonNull }?.let { return it.asString }
        }
        return null
    }

    private fun asObjectOrNull(element: JsonElement?): JsonObject? =
        if (element != null && element.isJsonObject) element.asJsonObject else null
}
