package com.example.atakasistans.ui.common

import java.util.Locale
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/** Canlı takip için mesafe ve tahmini varış hesapları. */
object TrackingUtils {
    private const val EARTH_RADIUS_KM = 6371.0
    private const val AVG_SPEED_KMH = 50.0

    /** İki koordinat arasındaki kuş uçuşu mesafe (haversine), km. */
    fun distanceKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2) * sin(dLng / 2)
        return 2 * EARTH_RADIUS_KM * atan2(sqrt(a), sqrt(1 - a))
    }

    /** 1 km altı metre ("850 m"), üstü tek ondalık ("12.3 km"); ondalık ayraç her dilde nokta. */
    fun formatDistance(km: Double): String =
        if (km < 1.0) "${(km * 1000).roundToInt()} m"
        else String.format(Locale.ROOT, "%.1f km", km)

    /** Ortalama 50 km/sa ile tahmini süre: "~25 dk" veya "~1 sa 20 dk"; en az 1 dk. */
    fun formatEta(km: Double): String {
        val dk = (km / AVG_SPEED_KMH * 60).roundToInt().coerceAtLeast(1)
        return if (dk <= 60) "~$dk dk" else "~${dk / 60} sa ${dk % 60} dk"
    }
}
