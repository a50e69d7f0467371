package com.example.atakasistans.data.remote

/** Bellekteki oturum token'ı; her isteğe Authorization: Bearer olarak eklenir. */
object TokenHolder {
    @Volatile
    var token: String? = null
}
