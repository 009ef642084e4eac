/*
 * Holds the app's two Material 3 colour schemes and picks one from a flag. Both schemes share one
 * primary colour with white content on it, so only the container, secondary, background and
 * surface roles differ between modes.
 */
package com.fennorio.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val FennoRed = Color(0xFFC62828)

/**
 * Dark scheme, with near-black background and surface so the shared primary keeps its contrast
 * against white text.
 */
private val DarkColors = darkColorScheme(
    primary = FennoRed,
    onPrimary = Color.White,
    primaryContainer = Color(0xFF8E0000),
    onPrimaryContainer = Color.White,
    secondary = Color(0xFFEF9A9A),
    secondaryContainer = Color(0xFF5D2B2B),
    onSecondaryContainer = Color.White,
    background = Color(0xFF121212),
    onBackground = Color.White,
    surface = Color(0xFF1E1E1E),
    onSurface = Color.White
)

/**
 * Light scheme, with pale containers under dark on-container text.
 */
private val LightColors = lightColorScheme(
    primary = FennoRed,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFFFCDD2),
    onPrimaryContainer = Color(0xFF1C1B1F),
    secondary = Color(0xFF8E0000),
    secondaryContainer = Color(0xFFFFEBEE),
    onSecondaryContainer = Color(0xFF1C1B1F),
    background = Color(0xFFF5F5F5),
    onBackground = Color(0xFF1C1B1F),
    surface = Color.White,
    onSurface = Color(0xFF1C1B1F)
)

@Composable
fun FennoRioTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    // The caller supplies darkTheme; nothing here reads the system setting, so following the
    // device or a stored choice is the caller's job.
    MaterialTheme(colorScheme = if (darkTheme) DarkColors else LightColors, content = content)
}
