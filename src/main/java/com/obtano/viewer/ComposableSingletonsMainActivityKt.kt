/*
 * Holds fixed Compose content lambdas for the viewer screen's icons and button bodies. Each lambda
 * is built once and kept in one object, so the same instance can be passed on every recomposition.
 * The RowScope-receiver lambdas fit slots that lay out their children in a row, such as button
 * content, while the plain ones fit icon slots. All tints come from GoblinTokens: cyan for
 * workshop controls and textPrimary for navigation.
 */
package com.obtano.viewer

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Build
import androidx.compose.material.icons.rounded.ExitToApp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.obtano.viewer.ui.GoblinTokens

internal object ComposableSingletonsMainActivityKt {
    val backToProjectsIcon: @Composable () -> Unit =
        { Icon(Icons.Rounded.ArrowBack, contentDescription = "Volver a proyectos", tint = GoblinTokens.TextPrimary) }
    /**
     * This icon stands alone with no label, so it carries its own content description.
     */
    val buildIcon: @Composable RowScope.() -> Unit = { Icon(Icons.Rounded.Build, contentDescription = "Mostrar controles de Modo Taller", modifier = Modifier.size(19.dp), tint = GoblinTokens.Cyan) }
    /**
     * The label's leading spaces make the gap after the icon. The icon has a null content
     * description because the text already names the action.
     */
    val tallerButtonContent: @Composable RowScope.() -> Unit = { Icon(Icons.Rounded.Build, contentDescription = null, modifier = Modifier.size(18.dp), tint = GoblinTokens.Cyan); Text("  TALLER", color = GoblinTokens.Cyan, fontWeight = FontWeight.ExtraBold) }
    val centeredBuildIcon: @Composable () -> Unit = { Box(contentAlignment = Alignment.Center) { Icon(Icons.Rounded.Build, contentDescription = null, modifier = Modifier.size(22.dp), tint = GoblinTokens.Cyan) } }
    val exitTallerContent: @Composable RowScope.() -> Unit = { Icon(Icons.Rounded.ExitToApp, contentDescription = null, modifier = Modifier.size(20.dp), tint = GoblinTokens.TextPrimary); Text("  SALIR DEL MODO TALLER", color = GoblinTokens.TextPrimary, fontWeight = FontWeight.ExtraBold) }
    val backButtonText: @Composable RowScope.() -> Unit = { Text("← VOLVER") }
    val backIcon: @Composable () -> Unit = { Icon(Icons.Rounded.ArrowBack, contentDescription = "Volver", tint = GoblinTokens.TextPrimary) }
    val previousButtonText: @Composable RowScope.() -> Unit = { Text("← ANTERIOR") }
    val nextButtonText: @Composable RowScope.() -> Unit = { Text("SIGUIENTE →") }
    val fitButtonText: @Composable RowScope.() -> Unit = { Text("AJUSTAR") }
}
