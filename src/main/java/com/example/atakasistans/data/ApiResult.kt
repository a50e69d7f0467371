package com.example.atakasistans.data

/** Bir API çağrısının sonucu: veri (ve sunucu mesajı) ya da hata mesajı (ve varsa HTTP kodu). */
sealed class ApiResult<out T> {
    data class Success<out T>(val data: T, val message: String? = null) : ApiResult<T>()
    data class Error(val message: String, val code: Int? = null) : ApiResult<Nothing>()
}
