package com.example.atakasistans.data.local

/** Kayıtlı oturum; token varsa giriş yapılmış sayılır. */
data class Session(
    val token: String? = null,
    val role: String? = null,
    val name: String? = null,
    val phone: String? = null,
    val userId: String? = null,
) {
    val isLoggedIn: Boolean get() = !token.isNullOrBlank()
}
