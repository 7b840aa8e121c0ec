/*
 * Builds one Material 3 color scheme from the dark palette and one from the light palette, and
 * X0Theme picks between them. X0Theme then wraps its content in MaterialTheme together with the
 * shared Typography. Any color role left out of a scheme keeps the default from darkColorScheme or
 * lightColorScheme.
 */
package com.example.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * primaryContainer, secondaryContainer and surfaceVariant all share MonoDarkSurfaceVariant, so
 * these three roles show the same fill. The error colors are written here directly rather than
 * taken from Color.kt.
 */
private val DarkColorScheme = darkColorScheme(
    // Primary & On Primary
    primary = MonoDarkPrimary,
    onPrimary = MonoDarkOnPrimary,
    primaryContainer = MonoDarkSurfaceVariant,
    onPrimaryContainer = MonoDarkTextPrimary,
    
    // Secondary & On Secondary
    secondary = MonoDarkSecondary,
    onSecondary = MonoDarkOnSecondary,
    secondaryContainer = MonoDarkSurfaceVariant,
    onSecondaryContainer = MonoDarkTextPrimary,
    
    // Tertiary
    tertiary = MonoDarkTertiary,
    
    // Surfaces
    background = MonoDarkBackground,
    onBackground = MonoDarkTextPrimary,
    surface = MonoDarkSurface,
    onSurface = MonoDarkTextPrimary,
    surfaceVariant = MonoDarkSurfaceVariant,
    onSurfaceVariant = MonoDarkTextSecondary,
    
    // Error
    error = Color(0xFFF87171),
    onError = Color(0xFF450A0A),
    
    // Borders & Outlines
    outline = MonoDarkOutline,
    outlineVariant = MonoDarkOutlineVariant
)

/**
 * Mirrors the dark scheme role for role. The only difference is that onError uses Color.White
 * instead of a palette constant.
 */
private val LightColorScheme = lightColorScheme(
    // Primary & On Primary
    primary = MonoLightPrimary,
    onPrimary = MonoLightOnPrimary,
    primaryContainer = MonoLightSurfaceVariant,
    onPrimaryContainer = MonoLightTextPrimary,
    
    // Secondary & On Secondary
    secondary = MonoLightSecondary,
    onSecondary = MonoLightOnSecondary,
    secondaryContainer = MonoLightSurfaceVariant,
    onSecondaryContainer = MonoLightTextPrimary,
    
    // Tertiary
    tertiary = MonoLightTertiary,
    
    // Surfaces
    background = MonoLightBackground,
    onBackground = MonoLightTextPrimary,
    surface = MonoLightSurface,
    onSurface = MonoLightTextPrimary,
    surfaceVariant = MonoLightSurfaceVariant,
    onSurfaceVariant = MonoLightTextSecondary,
    
    // Error
    error = Color(0xFFDC2626),
    onError = Color.White,
    
    // Borders & Outlines
    outline = MonoLightOutline,
    outlineVariant = MonoLightOutlineVariant
)

/**
 * darkTheme defaults to the system setting at composition time; passing darkTheme = true always
 * selects DarkColorScheme.
 */
@Composable
fun X0Theme(
    darkTheme: Boolean = isSystemInDarkTheme(), 
    content: @Composable () -> Unit
) {
    val colorScheme = if (darkTheme) {
        DarkColorScheme
    } else {
        LightColorScheme
    }
    // Shapes are not passed, so the library default shapes apply. Typography is the value in this
    // package, because the material3 Typography class is not imported here.
    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
