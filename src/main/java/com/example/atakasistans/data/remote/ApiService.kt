package com.example.atakasistans.data.remote

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.QueryMap

/** PHP dosyalarına (dosya = "auth.php" vb.) GET sorgusu ya da JSON gövdeli POST. */
interface ApiService {
    @GET("{dosya}")
    suspend fun get(@Path("dosya") dosya: String, @QueryMap params: Map<String, String>): Response<ApiEnvelope>

    @POST("{dosya}")
    suspend fun post(@Path("dosya") dosya: String, @Body body: Map<String, @JvmSuppressWildcards Any?>): Response<ApiEnvelope>
}
