package com.example.atakasistans.ui.common

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.example.atakasistans.location.LocationController

/** Kullanıcının son bilinen konumu; [key] değişince yeniden alınır, izin yoksa null. */
@Composable
fun rememberUserLocation(key: Any?): Pair<Double, Double>? {
    val context = LocalContext.current
    var izin by remember { mutableStateOf(LocationController.hasPermission(context)) }
    val izinIste = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        izin = LocationController.hasPermission(context)
    }
    LaunchedEffect(Unit) {
        if (!izin) izinIste.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
    }
    return remember(key, izin) { LocationController.lastKnownLocation(context) }
}
