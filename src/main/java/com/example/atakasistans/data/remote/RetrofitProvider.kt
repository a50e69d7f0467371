/*
 * Creates one Retrofit service on first use. Every request goes through an OkHttp client that adds
 * a bearer token whenever one is held in memory.
 */
package com.example.atakasistans.data.remote

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** Tek Retrofit istemcisi; [baseUrl] ServiceLocator.init'te R.string.api_base_url ayarından gelir. */
object RetrofitProvider {
    lateinit var baseUrl: String

    private val client = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val token = TokenHolder.token
            val istek = chain.request().newBuilder()
            // A null or blank token sends the request without an Authorization header. The token
            // is read on each request, so a change applies from the next call.
            if (!token.isNullOrBlank()) istek.header("Authorization", "Bearer $token")
            chain.proceed(istek.build())
        }
        .build()

    /**
     * Because of lazy, baseUrl must be assigned before the first access to api, or reading the
     * lateinit throws.
     */
    val api: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
