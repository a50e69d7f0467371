/*
 * Drives the sign-in form from AppViewModel.authState. The user picks a role and types a name and
 * password, and the button calls that role's login on the ViewModel. When the state becomes
 * OtpSent, the form switches to a code step: it locks the name and password fields and sends the
 * code to bayiVerifyOtp instead. Every form value is kept with rememberSaveable, so it survives
 * configuration changes. Changing the role resets both the code step and the ViewModel state.
 */
package com.example.atakasistans.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.atakasistans.ui.AppViewModel
import com.example.atakasistans.ui.AuthUiState
import com.example.atakasistans.ui.common.SegmentedFilter
import com.example.atakasistans.ui.theme.AtakOrange

/** Sırası önemli: 0 bayi, 1 çekici, 2 müşteri. */
private val roller = listOf("Bayi", "Çekici", "Müşteri")
/**
 * Indexed by the same role number as roller, so it must keep the same order and length; index 2
 * shows "Plaka".
 */
private val kullaniciEtiketleri = listOf("Bayi adı", "Kullanıcı adı", "Plaka")

/**
 * Giriş ekranı: rol seçimi, rolün alanları; bayi için OtpSent sonrası doğrulama kodu adımı.
 */
@Composable
fun LoginScreen(appViewModel: AppViewModel) {
    val state by appViewModel.authState.collectAsStateWithLifecycle()
    var rol by rememberSaveable { mutableIntStateOf(0) }
    var kullanici by rememberSaveable { mutableStateOf("") }
    var sifre by rememberSaveable { mutableStateOf("") }
    var kod by rememberSaveable { mutableStateOf("") }
    // The OTP step outlives an Error state, so a wrong code can be typed again.
    var otpAdimi by rememberSaveable { mutableStateOf(false) }
    // Holds the code the server sent back in OtpSent, if any. It is cleared on every role change.
    var debugKod by rememberSaveable { mutableStateOf<String?>(null) }
    // Keyed on state, so it runs once per new state value. Only OtpSent changes anything here, and
    // no later state switches the code step off.
    LaunchedEffect(state) {
        (state as? AuthUiState.OtpSent)?.let { otpAdimi = true; debugKod = it.debugOtp }
    }
    // While loading, the button is disabled and its label is replaced by a spinner.
    val loading = state == AuthUiState.Loading

    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
            .statusBarsPadding()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(24.dp))
        Text("ATAK", color = AtakOrange, fontWeight = FontWeight.Black, style = MaterialTheme.typography.displaySmall)
        Text("ASİSTANS", color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(12.dp))
        // Switching role drops any pending code step and resets the ViewModel state, so an error
        // or OtpSent from the previous role does not carry over.
        SegmentedFilter(options = roller, selected = rol, onSelect = {
            rol = it
            otpAdimi = false
            debugKod = null
            kod = ""
            appViewModel.resetAuthState()
        })
        // Locked during the code step, so the name sent to bayiVerifyOtp is the same one used in
        // the login that led to it.
        OutlinedTextField(
            value = kullanici,
            onValueChange = { kullanici = it },
            label = { Text(kullaniciEtiketleri[rol]) },
            singleLine = true,
            enabled = !otpAdimi,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = sifre,
            onValueChange = { sifre = it },
            label = { Text("Şifre") },
            singleLine = true,
            enabled = !otpAdimi,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth(),
        )
        if (otpAdimi) {
            // Shown only when the server returned a code in OtpSent.
            debugKod?.let { Text("Doğrulama kodu: $it", color = MaterialTheme.colorScheme.onSurfaceVariant) }
            OutlinedTextField(
                value = kod,
                onValueChange = { kod = it },
                label = { Text("Doğrulama Kodu") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.fillMaxWidth(),
            )
        }
        (state as? AuthUiState.Error)?.let {
            Text(it.message, color = MaterialTheme.colorScheme.error)
        }
        // The code step is checked before the role, so while it is on, the button always verifies.
        // The button is enabled only with a non-blank name plus a non-blank code in the code step,
        // or a non-blank password otherwise. For example, a filled name and password with an empty
        // code keeps it disabled during the code step.
        Button(
            onClick = {
                when {
                    otpAdimi -> appViewModel.bayiVerifyOtp(kullanici, kod)
                    rol == 0 -> appViewModel.bayiLogin(kullanici, sifre)
                    rol == 1 -> appViewModel.cekiciLogin(kullanici, sifre)
                    else -> appViewModel.musteriLogin(kullanici, sifre)
                }
            },
            enabled = !loading && kullanici.isNotBlank() && (if (otpAdimi) kod.isNotBlank() else sifre.isNotBlank()),
            modifier = Modifier.fillMaxWidth().height(52.dp),
        ) {
            if (loading) CircularProgressIndicator(Modifier.size(22.dp), color = MaterialTheme.colorScheme.onPrimary, strokeWidth = 2.dp)
            else Text(if (otpAdimi) "Doğrula" else "Giriş Yap", fontWeight = FontWeight.Bold)
        }
    }
}
