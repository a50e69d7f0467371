/*
 * Describes one labelled chart slice with a numeric value and a Compose color.
 */
package com.example.atakasistans.ui.common

import androidx.compose.ui.graphics.Color

/**
 * No range or sign check is made on value.
 */
data class ChartSlice(val label: String, val value: Float, val color: Color)
