/*
 * Opaque color constants, written as 0xAARRGGBB, that the theme maps into Material color roles;
 * the status colors are not used by either scheme in Theme.kt.
 */
package com.example.atakasistans.ui.theme

import androidx.compose.ui.graphics.Color

val AtakOrange = Color(0xFFFF6D00)
val AtakOrangeDark = Color(0xFFE65100)
val AtakOrangeLight = Color(0xFFFFA040)
val OnPrimary = Color(0xFFFFFFFF)

val AppWhite = Color(0xFFFFFFFF)
val TextDark = Color(0xFF1A1A1A)
val TextSecondary = Color(0xFF6B6B6B)
val BorderGray = Color(0xFFEEEEEE)
val AppBlack = Color(0xFF121212)

val AtakGreen = Color(0xFF2E7D32)
val AtakRed = Color(0xFFD32F2F)

// Order status colors
val StatusAtandi = Color(0xFF9E9E9E)
/**
 * Some status colors reuse existing values: StatusYolaCikildi equals AtakOrange, StatusTeslim
 * equals AtakGreen, and StatusIptal equals AtakRed.
 */
val StatusOnaylandi = Color(0xFFFF8F00)
val StatusYolaCikildi = Color(0xFFFF6D00)
val StatusDevamEdiyor = Color(0xFFFB8C00)
val StatusTeslim = Color(0xFF2E7D32)
val StatusIptal = Color(0xFFD32F2F)

val DarkSurface = Color(0xFF1E1E1E)
