/*
 * Builds the app's Material 3 theme. The palette from Color.kt goes into a light colour scheme,
 * fixed corner radii form a shape set, and CleanItTypography from Type.kt supplies the text
 * styles. CleanItTheme wraps content in all three, inside two composition locals that must enclose
 * MaterialTheme.
 */
package com.telnodex.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.telnodex.ui.LocalAnimationsEnabled
import com.telnodex.ui.rememberAnimationsEnabled

/**
 * Only a light scheme is built and CleanItTheme never switches it, so system dark mode has no
 * effect. Colour slots not named here keep lightColorScheme's defaults.
 */
private val CleanItColors = lightColorScheme(
    primary = squeegee,
    onPrimary = surface,
    primaryContainer = rinsePale,
    onPrimaryContainer = squeegeeDark,
    secondary = citrus,
    onSecondary = onCitrus,
    secondaryContainer = citrusPale,
    onSecondaryContainer = citrusDeep,
    tertiary = rinse,
    onTertiary = deepwater,
    background = foam,
    onBackground = ink,
    surface = surface,
    onSurface = ink,
    surfaceVariant = foamDeep,
    onSurfaceVariant = inkMuted,
    error = warn,
    onError = surface,
    errorContainer = warnPale,
    onErrorContainer = warn,
    outline = outline,
    outlineVariant = foamDeep,
)

/**
 * Radii rise from 6 dp to 24 dp across the five sizes, and each Material component picks its size
 * by its own role.
 */
private val CleanItShapes = Shapes(
    extraSmall = RoundedCornerShape(6.dp),
    small = RoundedCornerShape(10.dp),
    medium = RoundedCornerShape(14.dp),
    large = RoundedCornerShape(18.dp),
    extraLarge = RoundedCornerShape(24.dp),
)

/**
 * Lays the whole tree out right-to-left and provides the animations
 * preference through LocalAnimationsEnabled.
 */
@Composable
fun CleanItTheme(content: @Composable () -> Unit) {
    // Providing these locals outside MaterialTheme means every descendant, Material components
    // included, lays out right-to-left. rememberAnimationsEnabled() runs in this composition and
    // its result reaches the whole tree.
    CompositionLocalProvider(
        LocalLayoutDirection provides LayoutDirection.Rtl,
        LocalAnimationsEnabled provides rememberAnimationsEnabled(),
    ) {
        // content is passed through unchanged, so callers compose inside both the locals and this
        // theme.
        MaterialTheme(
            colorScheme = CleanItColors,
            shapes = CleanItShapes,
            typography = CleanItTypography,
            content = content,
        )
    }
}
