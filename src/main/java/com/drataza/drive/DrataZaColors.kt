/*
 * The app's dark Material 3 colour scheme, in the colours the screens use.
 */
package com.drataza.drive

import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.graphics.Color

val DrataZaColors = darkColorScheme(
    primary = Color(0xFF38BDF8),
    onPrimary = Color(0xFF0B1120),
    secondary = Color(0xFF94A3B8),
    background = Color(0xFF0B1120),
    surface = Color(0xFF111827),
    surfaceVariant = Color(0xFF111827),
    onSurfaceVariant = Color(0xFF94A3B8),
    error = Color(0xFFFCA5A5),
)
