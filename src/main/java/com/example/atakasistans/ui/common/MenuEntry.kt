package com.example.atakasistans.ui.common

import androidx.compose.ui.graphics.vector.ImageVector
import com.example.atakasistans.data.ApiResult
import com.google.gson.JsonElement

/** Menü öğesi: etiket, ikon ve veriyi getiren işlev. */
data class MenuEntry(
    val label: String,
    val icon: ImageVector,
    val loader: suspend () -> ApiResult<JsonElement>,
    val emptyMessage: String = "Kayıt bulunamadı.",
    /** Bu sekmede gizlenecek anahtarlar; boşsa hiçbir alan gizlenmez. */
    val hiddenKeys: Set<String> = emptySet(),
)
