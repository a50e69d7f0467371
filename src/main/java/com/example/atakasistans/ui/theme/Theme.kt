/*
 * Chooses one of two Material 3 color schemes built from the Color.kt constants and wraps the
 * given content in MaterialTheme with the shared Typography. The dark or light choice follows the
 * system setting unless the caller passes darkTheme.
 */
package com.example.atakasistans.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val LightColorScheme = lightColorScheme(
    primary = AtakOrange,
    onPrimary = OnPrimary,
    primaryContainer = AtakOrangeDark,
    onPrimaryContainer = OnPrimary,
    secondary = AtakOrange,
    onSecondary = OnPrimary,
    tertiary = AtakOrangeLight,
    background = AppWhite,
    onBackground = TextDark,
    surface = AppWhite,
    onSurface = TextDark,
    surfaceVariant = Color(0xFFF6F6F6),
    onSurfaceVariant = TextSecondary,
    error = AtakRed,
    outline = BorderGray
)

/**
 * Roles not set here, such as surfaceVariant and outline, keep darkColorScheme's defaults rather
 * than the light scheme's custom values.
 */
private val DarkColorScheme = darkColorScheme(
    primary = AtakOrange,
    onPrimary = OnPrimary,
    primaryContainer = AtakOrangeDark,
    onPrimaryContainer = OnPrimary,
    secondary = AtakOrangeLight,
    onSecondary = AppBlack,
    tertiary = AtakOrangeLight,
    background = AppBlack,
    onBackground = Color(0xFFF0F0F0),
    surface = DarkSurface,
    onSurface = Color(0xFFF0F0F0),
    error = AtakRed
)

@Composable
fun AtakAsistansTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // Passing darkTheme = true forces the dark scheme even when the system is in light mode.
    val colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme
    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
