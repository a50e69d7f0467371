package com.example.atakasistans.ui

/** Giriş ekranının durumu. */
sealed interface AuthUiState {
    data object Idle : AuthUiState
    data object Loading : AuthUiState
    data class Error(val message: String) : AuthUiState
    /** Bayi girişinde kod gönderildi; sunucu debug kodunu da dönebilir. */
    data class OtpSent(val debugOtp: String?) : AuthUiState
}
