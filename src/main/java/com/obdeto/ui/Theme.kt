package com.obdeto.ui

import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme

// M3 scheme mapped onto the jade tokens so anything generic also reads as jade.
val JadeColorScheme = darkColorScheme(
    primary = Jade.xan,
    onPrimary = Jade.onJade,
    primaryContainer = Jade.xanDeep,
    onPrimaryContainer = Jade.xanHi,
    secondary = Jade.xanHi,
    background = Jade.ink,
    onBackground = Jade.bone,
    surface = Jade.surface,
    onSurface = Jade.bone,
    surfaceVariant = Jade.ink2,
    onSurfaceVariant = Jade.smoke,
    error = Jade.error,
    outline = Jade.smoke,
)

/**
 * Stock Material 3 type scale; this file customises colours only.
 */
val AppTypography = Typography()
