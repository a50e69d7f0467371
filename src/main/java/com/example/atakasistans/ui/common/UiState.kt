package com.example.atakasistans.ui.common

/** Bir ekran yüklemesinin durumu: boşta, yükleniyor, başarılı veya hatalı. */
sealed interface UiState<out T> {
    /** Henüz yükleme başlamadı. */
    data object Idle : UiState<Nothing>

    /** Yükleme sürüyor. */
    data object Loading : UiState<Nothing>

    /** Yükleme başarılı; [data] sonucu taşır. */
    data class Success<T>(val data: T) : UiState<T>

    /** Yükleme başarısız; [message] kullanıcıya gösterilir. */
    data class Error(val message: String) : UiState<Nothing>
}
