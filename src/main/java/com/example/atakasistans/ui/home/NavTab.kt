package com.example.atakasistans.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

/** Alt gezinme çubuğundaki bir sekme: etiket, ikon ve seçilince çizilen içerik. */
data class NavTab(
    val label: String,
    val icon: ImageVector,
    val content: @Composable () -> Unit,
)
