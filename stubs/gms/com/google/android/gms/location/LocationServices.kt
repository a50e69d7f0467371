/*
 * Stand-in for Google Play services' fused location client (play-services-location): only the
 * members the app calls. The real client needs the Play services app on the device; this one
 * answers from the framework's LocationManager (the newest last known GPS or network fix).
 */
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task

object LocationServices {
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}

class FusedLocationProviderClient(private val context: Context) {
    @SuppressLint("MissingPermission")
    fun getCurrentLocation(priority: Int, token: CancellationToken): Task<Location?> = try {
        val lm = context.getSystemService(LocationManager::class.java)
        Task(listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .mapNotNull { lm?.getLastKnownLocation(it) }.maxByOrNull { it.time }, null)
    } catch (e: Exception) {
        Task(null, e)
    }
}
