/*
 * Sends location fixes through the repository while started. start registers one listener on the
 * GPS and network providers together with an IO scope for the uploads. stop unregisters that
 * listener and cancels the scope. The listener field also serves as the "running" flag, so a
 * second start does nothing until stop has run.
 */
package com.example.atakasistans.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.core.content.ContextCompat
import com.example.atakasistans.ServiceLocator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Çekici oturumu açıkken konum güncellemelerini (LocationManager) aktif işin id'siyle
 * konum-gonder'e iletir; çıkışta [stop] ile durur.
 */
object LocationController {
    private val saglayicilar = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
    private var listener: LocationListener? = null
    private var scope: CoroutineScope? = null

    /**
     * Either fine or coarse permission is enough.
     */
    fun hasPermission(context: Context): Boolean =
        listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION).any {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }

    /** En yeni son bilinen konum (enlem, boylam); izin ya da konum yoksa null. */
    @SuppressLint("MissingPermission")
    fun lastKnownLocation(context: Context): Pair<Double, Double>? {
        if (!hasPermission(context)) return null
        val lm = context.getSystemService(LocationManager::class.java) ?: return null
        // Returns the newest cached fix of the two providers by timestamp; providers with no
        // cached fix are dropped. For example, a GPS fix at time 1000 and a network fix at 2000
        // return the network one.
        return saglayicilar.mapNotNull { lm.getLastKnownLocation(it) }.maxByOrNull { it.time }
            ?.let { it.latitude to it.longitude }
    }

    @SuppressLint("MissingPermission")
    fun start(context: Context) {
        // A non-null listener means updates are already running, so the call is ignored.
        if (listener != null || !hasPermission(context)) return
        val lm = context.applicationContext.getSystemService(LocationManager::class.java) ?: return
        val s = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        // The listener is called on the main looper, and each fix is sent on IO so the network
        // call does not block it. Speed, bearing and accuracy are sent as null when the fix lacks
        // them.
        val l = LocationListener { loc ->
            s.launch {
                // The active job id is looked up for each fix, so a change of job shows up with
                // the next update.
                val repo = ServiceLocator.repository
                repo.cekiciKonumGonder(
                    loc.latitude, loc.longitude, repo.cekiciAktifAktiviteId(),
                    hiz = loc.speed.takeIf { loc.hasSpeed() },
                    yon = loc.bearing.takeIf { loc.hasBearing() },
                    dogruluk = loc.accuracy.takeIf { loc.hasAccuracy() },
                )
            }
        }
        scope = s
        listener = l
        // Only providers enabled right now are registered, at most one update every 10 s and every
        // 10 m. The listener is stored even when no provider is enabled.
        saglayicilar.filter { lm.isProviderEnabled(it) }
            .forEach { lm.requestLocationUpdates(it, 10_000L, 10f, l, Looper.getMainLooper()) }
    }

    fun stop(context: Context) {
        val l = listener ?: return
        context.applicationContext.getSystemService(LocationManager::class.java)?.removeUpdates(l)
        // Cancelling the scope also cancels uploads still in flight.
        scope?.cancel()
        listener = null
        scope = null
    }
}
