/*
 * Starts location sharing while it is in composition, asking first for location permission and, on
 * Android 13 and later, notification permission. It then polls the job list every 15 seconds and
 * passes each successful result to Notifier. sendLocation is a one-off send of the last known fix
 * for a given job id.
 */
package com.example.atakasistans.ui.cekici

import android.Manifest
import android.content.Context
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import com.example.atakasistans.ServiceLocator
import com.example.atakasistans.data.ApiResult
import com.example.atakasistans.location.LocationController
import com.example.atakasistans.notify.Notifier
import kotlinx.coroutines.delay

/**
 * İşlerim sekmesiyle birlikte çalışır: konum (ve bildirim) iznini ister, konum paylaşımını başlatır
 * ve 15 sn'de bir iş listesini yeni atama bildirimi için Notifier'a verir.
 */
@Composable
fun CekiciLocationEffect() {
    val context = LocalContext.current
    // The grant result is ignored. start checks permission itself, so a denial simply leaves
    // sharing off.
    val izinIste = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        LocationController.start(context)
    }
    // Keyed on Unit, so it runs once per entry into composition, and its polling loop is cancelled
    // when the composable leaves.
    LaunchedEffect(Unit) {
        if (LocationController.hasPermission(context)) LocationController.start(context)
        else izinIste.launch(
            listOfNotNull(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS.takeIf { Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU },
            ).toTypedArray()
        )
        // A failed fetch is skipped silently and tried again on the next pass.
        while (true) {
            (ServiceLocator.repository.cekiciIsler() as? ApiResult.Success)
                ?.let { Notifier.checkCekiciAssignments(context, it.data) }
            delay(15_000)
        }
    }
}

/** Son bilinen konumu bu işin id'siyle konum-gonder'e yollar. */
suspend fun sendLocation(context: Context, id: String?) {
    // Returns without sending when there is no permission or no cached fix.
    val (lat, lng) = LocationController.lastKnownLocation(context) ?: return
    ServiceLocator.repository.cekiciKonumGonder(lat, lng, id)
}
