/*
 * Builds the app's Material 3 theme from a fixed dark color scheme and a sans-serif type scale.
 * Both are private top-level values whose colors come from GoblinTokens, and GoblinViewerTheme
 * applies them together. There is no light scheme and no dynamic color, so every screen inside the
 * theme gets the same palette whatever the system setting. Screens read these values through
 * MaterialTheme.colorScheme and MaterialTheme.typography.
 */
package com.obtano.viewer.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Roles not listed here keep the Material dark defaults.
private val GoblinDarkColors = darkColorScheme(
    primary = GoblinTokens.Blue,
    onPrimary = Color.White,
    primaryContainer = Color(0xFF0C4F86),
    onPrimaryContainer = Color.White,
    secondary = GoblinTokens.Green,
    onSecondary = Color(0xFF021A10),
    secondaryContainer = Color(0xFF0C5B40),
    onSecondaryContainer = GoblinTokens.TextPrimary,
    tertiary = GoblinTokens.Cyan,
    onTertiary = GoblinTokens.InkDeep,
    background = GoblinTokens.Ink,
    onBackground = GoblinTokens.TextPrimary,
    surface = GoblinTokens.Surface,
    onSurface = GoblinTokens.TextPrimary,
    surfaceVariant = GoblinTokens.SurfaceRaised,
    onSurfaceVariant = GoblinTokens.TextSecondary,
    error = GoblinTokens.Error,
    outline = GoblinTokens.Divider
)

/**
 * Only nine text roles are set here, and the unlisted ones, such as the display and small label
 * styles, keep the Material defaults. Line heights sit 5 to 8 sp above the font size, for example
 * bodyLarge at 15 sp on 22 sp.
 */
private val GoblinTypography = Typography(
    headlineLarge = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.ExtraBold,
        fontSize = 29.sp,
        lineHeight = 34.sp
    ),
    headlineMedium = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.ExtraBold,
        fontSize = 24.sp,
        lineHeight = 29.sp
    ),
    headlineSmall = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.Bold,
        fontSize = 21.sp,
        lineHeight = 26.sp
    ),
    titleLarge = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.Bold,
        fontSize = 18.sp,
        lineHeight = 23.sp
    ),
    titleMedium = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.SemiBold,
        fontSize = 16.sp,
        lineHeight = 21.sp
    ),
    bodyLarge = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.Normal,
        fontSize = 15.sp,
        lineHeight = 22.sp
    ),
    bodyMedium = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.Normal,
        fontSize = 14.sp,
        lineHeight = 20.sp
    ),
    bodySmall = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.Normal,
        fontSize = 12.sp,
        lineHeight = 17.sp
    ),
    labelLarge = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontWeight = FontWeight.Bold,
        fontSize = 14.sp
    )
)

/**
 * Wraps the content in MaterialTheme with the scheme and typography above. Shapes are not passed,
 * so they stay at the Material defaults. Wrap the root UI once, because nested content reads its
 * values from the nearest enclosing MaterialTheme.
 */
@Composable
fun GoblinViewerTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = GoblinDarkColors,
        typography = GoblinTypography,
        content = content
    )
}
