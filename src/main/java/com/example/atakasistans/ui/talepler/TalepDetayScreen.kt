/*
 * Shows one request's detail from the repository and lets the user add a message to it.
 * TalepDetayScreen loads the detail through rememberApiState and picks a view from the UiState. On
 * success it shows TalepContent in a scrolling area above a message input row. Sending calls
 * talepMesajEkle in a coroutine. On success it clears the input and calls reload so the detail is
 * fetched again; on error it shows the message text below the row. TalepContent splits the JSON
 * object: primitive and null fields go into one card, and nested arrays and objects become titled
 * sections built from MesajCard.
 */
package com.example.atakasistans.ui.talepler

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.atakasistans.ServiceLocator
import com.example.atakasistans.data.ApiResult
import com.example.atakasistans.ui.common.AppCard
import com.example.atakasistans.ui.common.AtakHeader
import com.example.atakasistans.ui.common.ErrorBox
import com.example.atakasistans.ui.common.InfoRow
import com.example.atakasistans.ui.common.JsonUtils
import com.example.atakasistans.ui.common.LoadingBox
import com.example.atakasistans.ui.common.SectionTitle
import com.example.atakasistans.ui.common.UiState
import com.example.atakasistans.ui.common.rememberApiState
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import kotlinx.coroutines.launch

@Composable
fun TalepDetayScreen(talepId: String, onBack: () -> Unit) {
    val repo = ServiceLocator.repository
    val scope = rememberCoroutineScope()
    // talepId is passed as the key to rememberApiState. The same reload lambda serves the header
    // refresh button, the error box retry and the refetch after a successful send.
    val (state, reload) = rememberApiState(talepId) { repo.talepDetay(talepId) }
    var mesaj by remember { mutableStateOf("") }
    // This flag drives both the button's enabled state and the spinner shown in place of the send
    // icon.
    var sending by remember { mutableStateOf(false) }
    var sendError by remember { mutableStateOf<String?>(null) }

    Scaffold(
        topBar = {
            AtakHeader(
                title = "Talep #$talepId",
                onBack = onBack,
                onRefresh = reload
            )
        },
        contentWindowInsets = WindowInsets(0)
    ) { inner ->
        Box(Modifier.fillMaxSize().padding(inner)) {
            // Idle is treated like Loading, so the screen shows a spinner until the first result
            // arrives.
            when (val s = state) {
                is UiState.Loading, UiState.Idle -> LoadingBox()
                is UiState.Error -> ErrorBox(s.message, reload)
                is UiState.Success -> Column(Modifier.fillMaxSize()) {
                    // weight(1f) gives the scrolling column all height left over after the input
                    // row and error text. This keeps the input pinned at the bottom however long
                    // the detail is.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .verticalScroll(rememberScrollState())
                            .padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        TalepContent(s.data)
                    }
                    Row(
                        Modifier.fillMaxWidth().padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        OutlinedTextField(
                            value = mesaj,
                            onValueChange = { mesaj = it; sendError = null },
                            placeholder = { Text("Mesaj...") },
                            modifier = Modifier.weight(1f),
                            maxLines = 3
                        )
                        Spacer(Modifier.width(8.dp))
                        IconButton(
                            enabled = mesaj.isNotBlank() && !sending,
                            onClick = {
                                scope.launch {
                                    sending = true
                                    sendError = null
                                    // The trimmed text is sent, so "  merhaba " goes out as
                                    // "merhaba".
                                    when (val r = repo.talepMesajEkle(talepId, mesaj.trim())) {
                                        is ApiResult.Success -> {
                                            mesaj = ""
                                            // Sending does not add the message locally. It only
                                            // appears once the refetched detail includes it.
                                            reload()
                                        }
                                        is ApiResult.Error -> sendError = r.message
                                    }
                                    // Runs after either result branch, restoring the icon and
                                    // re-enabling the button.
                                    sending = false
                                }
                            }
                        ) {
                            if (sending) {
                                CircularProgressIndicator(Modifier.height(22.dp), strokeWidth = 2.dp)
                            } else {
                                Icon(
                                    Icons.AutoMirrored.Filled.Send,
                                    contentDescription = "Gönder",
                                    tint = MaterialTheme.colorScheme.secondary
                                )
                            }
                        }
                    }
                    sendError?.let {
                        Text(
                            it,
                            color = MaterialTheme.colorScheme.error,
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun TalepContent(element: JsonElement) {
    // If the element is not a JSON object, only the fallback text is shown, and the early return
    // skips the card and sections.
    val obj = JsonUtils.asObject(element) ?: run {
        Text("Detay bulunamadı.")
        return
    }
    AppCard {
        // The first pass keeps only null and primitive fields, in the object's entry order. For
        // {"durum":"Açık","mesajlar":[{...}]}, durum becomes a row in this card, while mesajlar is
        // handled by the second pass.
        for ((key, value) in obj.entrySet().filter { it.value.isJsonNull || it.value.isJsonPrimitive }) {
            InfoRow(JsonUtils.label(key), JsonUtils.stringValue(value))
        }
    }
    for ((key, value) in obj.entrySet().filter { !it.value.isJsonNull && !it.value.isJsonPrimitive }) {
        SectionTitle(JsonUtils.label(key))
        // In an array, object items become cards and any other item becomes a bullet line. An
        // empty array shows just its section title.
        if (value.isJsonArray) {
            for (item in value.asJsonArray) {
                if (item.isJsonObject) {
                    MesajCard(item.asJsonObject)
                } else {
                    Text("• ${JsonUtils.stringValue(item)}")
                }
            }
        } else if (value.isJsonObject) {
            MesajCard(value.asJsonObject)
        }
    }
}

@Composable
private fun MesajCard(obj: JsonObject) {
    AppCard {
        // Only flat fields are shown, and the id key is hidden. Nested arrays or objects inside a
        // message are not rendered.
        for ((key, value) in obj.entrySet()
            .filter { (it.value.isJsonNull || it.value.isJsonPrimitive) && it.key != "id" }) {
            InfoRow(JsonUtils.label(key), JsonUtils.stringValue(value))
        }
    }
}
