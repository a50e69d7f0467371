/*
 * Shows a screen with a title bar that fetches JSON through the supplied loader and renders the
 * result as a loading, error or data view. The state and the reload action come from one
 * rememberApiState call, so the header's refresh and the error retry trigger the same reload.
 */
package com.example.atakasistans.ui.common

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.example.atakasistans.data.ApiResult
import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * Generic API-driven screen: loads `loader()`, renders header actions (reload) +
 * [JsonDataView].
 * [header] is passed on to [JsonDataView].
 * [onItemClick] makes rows tappable.
 */
@Composable
fun DataScreen(
    title: String,
    loader: suspend () -> ApiResult<JsonElement>,
    modifier: Modifier = Modifier,
    onBack: (() -> Unit)? = null,
    emptyMessage: String = "Kayıt bulunamadı.",
    hiddenKeys: Set<String> = emptySet(),
    placeholder: @Composable () -> Unit = {},
    onItemClick: ((JsonObject) -> Unit)? = null,
    header: (@Composable () -> Unit)? = null,
) {
    val (state, reload) = rememberApiState(loader = loader)
    // A zero contentWindowInsets keeps Scaffold from adding system-bar insets, so the inner
    // padding only clears the top bar.
    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = { AtakHeader(title = title, onBack = onBack, onRefresh = reload) },
        contentWindowInsets = WindowInsets(0),
    ) { inner ->
        Box(Modifier.fillMaxSize().padding(inner), contentAlignment = Alignment.TopStart) {
            // Idle is shown like Loading, so a spinner appears rather than an empty list before
            // the first result arrives.
            when (val s = state) {
                is UiState.Loading, UiState.Idle -> LoadingBox()
                is UiState.Error -> ErrorBox(s.message, reload)
                is UiState.Success -> JsonDataView(
                    element = s.data,
                    header = header,
                    emptyMessage = emptyMessage,
                    hiddenKeys = hiddenKeys,
                    onClick = onItemClick,
                )
            }
        }
    }
}
