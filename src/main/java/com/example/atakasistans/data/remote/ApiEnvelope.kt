package com.example.atakasistans.data.remote

import com.google.gson.JsonElement
import com.google.gson.JsonNull

/** Sunucunun her cevabı: { "success", "data", "message" }. */
data class ApiEnvelope(
    val success: Boolean = false,
    val data: JsonElement = JsonNull.INSTANCE,
    val message: String? = null,
)
