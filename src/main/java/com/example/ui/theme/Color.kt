/*
 * Defines the app's fixed colors as top-level constants: a monochrome palette in light and dark
 * variants, plus status colors. Theme.kt maps the light and dark palette values into Material
 * color schemes.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

// Paleta monocromática

// LIGHT MODE SCHEME
val MonoLightBackground = Color(0xFFFFFFFF) // #FFFFFF
val MonoLightSurface = Color(0xFFF7F8FA) // #F7F8FA
val MonoLightSurfaceVariant = Color(0xFFF0F2F5) // #F0F2F5
/**
 * Each value is a packed 0xAARRGGBB number, so the leading FF keeps every color fully opaque.
 */
val MonoLightPrimary = Color(0xFF09090B) // #09090B (Casi Negro)
val MonoLightOnPrimary = Color(0xFFFFFFFF) // #FFFFFF
val MonoLightSecondary = Color(0xFF27272A) // #27272A
val MonoLightOnSecondary = Color(0xFFFFFFFF) // #FFFFFF
val MonoLightTertiary = Color(0xFF52525B) // #52525B
/**
 * Outline is the lighter of the two border tones, and OutlineVariant is the darker one.
 */
val MonoLightOutline = Color(0xFFECEFF2) // #ECEFF2
val MonoLightOutlineVariant = Color(0xFFDDE1E6) // #DDE1E6
val MonoLightTextPrimary = Color(0xFF0B0E14) // #0B0E14
val MonoLightTextSecondary = Color(0xFF707A8A) // #707A8A

// DARK MODE SCHEME
val MonoDarkBackground = Color(0xFF000000) // #000000 (Pure True Black)
val MonoDarkSurface = Color(0xFF14181F) // #14181F
val MonoDarkSurfaceVariant = Color(0xFF1C222C) // #1C222C
val MonoDarkPrimary = Color(0xFFFFFFFF) // #FFFFFF (Blanco)
val MonoDarkOnPrimary = Color(0xFF000000) // #000000
val MonoDarkSecondary = Color(0xFFE4E4E7) // #E4E4E7
val MonoDarkOnSecondary = Color(0xFF09090B) // #09090B
val MonoDarkTertiary = Color(0xFFA1A1AA) // #A1A1AA
/**
 * In dark mode the order flips: Outline is darker than OutlineVariant.
 */
val MonoDarkOutline = Color(0xFF232A36) // #232A36
val MonoDarkOutlineVariant = Color(0xFF323B4A) // #323B4A
val MonoDarkTextPrimary = Color(0xFFFAFAFA) // #FAFAFA
val MonoDarkTextSecondary = Color(0xFF848E9C) // #848E9C

// Semantic Status Colors
val StatusApproved = Color(0xFF00C087) // Verde
val StatusPending = Color(0xFFF59E0B) // Ámbar
val StatusRejected = Color(0xFFFF4D67) // Rojo
val StatusModifying = Color(0xFF3B82F6) // Azul
/**
 * StatusPaid is its own constant, so changing StatusApproved does not change it.
 */
val StatusPaid = Color(0xFF00C087) // Igual a Approved
val StatusReported = Color(0xFF6366F1) // Índigo
