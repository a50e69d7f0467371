package com.example.atakasistans.ui.talepler

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.atakasistans.ServiceLocator
import com.example.atakasistans.data.ApiResult
import com.example.atakasistans.ui.common.AtakHeader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Yeni destek talebi formu: tür, başlık, mesaj → talepler.php olustur. */
@Composable
fun TalepOlusturScreen(onBack: () -> Unit, onCreated: () -> Unit) {
    val repo = ServiceLocator.repository
    val scope = rememberCoroutineScope()
    var tur by remember { mutableStateOf("") }
    var baslik by remember { mutableStateOf("") }
    var mesaj by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    var sendError by remember { mutableStateOf<String?>(null) }

    Scaffold(
        topBar = { AtakHeader(title = "Yeni Talep", onBack = onBack) },
        contentWindowInsets = WindowInsets(0)
    ) { inner ->
        Column(
            Modifier.fillMaxSize().padding(inner).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            OutlinedTextField(tur, { tur = it }, Modifier.fillMaxWidth(), label = { Text("Tür") }, singleLine = true)
            OutlinedTextField(baslik, { baslik = it }, Modifier.fillMaxWidth(), label = { Text("Başlık") }, singleLine = true)
            OutlinedTextField(mesaj, { mesaj = it }, Modifier.fillMaxWidth(), label = { Text("Mesaj") }, minLines = 4)
            // Disabled while a required field is blank or a send is running, as in TalepDetayScreen.
            Button(
                enabled = baslik.isNotBlank() && mesaj.isNotBlank() && !sending,
                onClick = {
                    scope.launch {
                        sending = true
                        sendError = null
                        val alanlar = mapOf("tur" to tur.trim(), "baslik" to baslik.trim(), "mesaj" to mesaj.trim())
                        when (val r = repo.talepOlustur(alanlar)) {
                            // Navigation belongs on the main thread.
                            is ApiResult.Success -> withContext(Dispatchers.Main) { onCreated() }
                            is ApiResult.Error -> sendError = r.message
                        }
                        sending = false
                    }
                },
                modifier = Modifier.fillMaxWidth().height(52.dp)
            ) {
                if (sending) CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
                else Text("Gönder", fontWeight = FontWeight.Bold)
            }
            sendError?.let {
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
