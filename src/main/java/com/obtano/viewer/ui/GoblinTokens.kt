/*
 * Holds the raw colors for this module. GoblinDarkColors maps most of them onto Material roles,
 * while SurfaceSoft and Orange are not used there and must be referenced directly.
 */
package com.obtano.viewer.ui

import androidx.compose.ui.graphics.Color

internal object GoblinTokens {
    val Ink = Color(0xFF061522)
    val InkDeep = Color(0xFF03101B)
    val Surface = Color(0xFF0B2235)
    val SurfaceRaised = Color(0xFF102B40)
    val SurfaceSoft = Color(0xFF15354D)
    val Blue = Color(0xFF168DF2)
    val Cyan = Color(0xFF00D9F5)
    val Green = Color(0xFF16E897)
    val Orange = Color(0xFFFF8A22)
    val TextPrimary = Color(0xFFF4F8FC)
    val TextSecondary = Color(0xFF9BB0C3)
    val Divider = Color(0xFF21445C)
    val Error = Color(0xFFFF6B6B)
}
