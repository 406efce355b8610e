/*
 * Shows an overflow menu whose items either open dialogs inside the app or send a link to an
 * external app. Four remembered booleans control everything: one for whether the menu is expanded
 * and one for each of three dialogs. Each dialog is shown only while its flag is true and closes
 * when that flag is reset. The update dialog passes control to the manual check by clearing its
 * own flag and setting the manual flag in the same click, so the two never appear together.
 */
package com.obtano.viewer.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.Public
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Used by both the menu's website item and the about dialog's first link button, so changing it
 * updates both.
 */
const val GOBLIN_WEBSITE_URL = "https://studio-project.example"
/**
 * Used by the last menu item and by the about dialog's second link button.
 */
const val GOBLIN_FACEBOOK_URL = "https://www.facebook.com/profile.php?id=100000000000001"

@Composable
fun GoblinAboutMenu(
  modifier: Modifier = Modifier
) {
  // Captured during composition so the click lambdas, which run later outside composition, can
  // still start activities.
  val context = LocalContext.current
  // remember, unlike rememberSaveable, does not keep these flags across activity recreation such
  // as a rotation, so any open menu or dialog closes then.
  var menuExpanded by remember { mutableStateOf(false) }
  var aboutDialogShown by remember { mutableStateOf(false) }
  var updateDialogShown by remember { mutableStateOf(false) }
  var manualUpdateShown by remember { mutableStateOf(false) }

  Box(modifier = modifier) {
    // This is the only way to open the menu; the dropdown is anchored to the enclosing Box, so it
    // appears beside this button.
    IconButton(onClick = { menuExpanded = true }) {
      Icon(Icons.Rounded.MoreVert, contentDescription = "Más opciones", tint = GoblinTokens.TextPrimary)
    }

    // Tapping outside or pressing back only collapses the menu and leaves every dialog flag
    // untouched.
    DropdownMenu(
      expanded = menuExpanded,
      onDismissRequest = { menuExpanded = false }
    ) {
      // Every item clears menuExpanded first, so the popup is gone before its dialog or the
      // external app appears.
      DropdownMenuItem(
        text = { Text("Actualizaciones") },
        onClick = { menuExpanded = false; updateDialogShown = true },
        leadingIcon = { Icon(Icons.Rounded.Refresh, contentDescription = null) }
      )
      DropdownMenuItem(
        text = { Text("Acerca de") },
        onClick = { menuExpanded = false; aboutDialogShown = true },
        leadingIcon = { Icon(Icons.Rounded.Info, contentDescription = null) }
      )
      // This item opens the link in another app and sets no dialog flag.
      DropdownMenuItem(
        text = { Text("Sitio web") },
        onClick = { menuExpanded = false; openUrl(context, GOBLIN_WEBSITE_URL) },
        leadingIcon = { Icon(Icons.Rounded.Public, contentDescription = null) },
        trailingIcon = { Icon(Icons.AutoMirrored.Rounded.OpenInNew, contentDescription = null) }
      )
      DropdownMenuItem(
        text = { Text("Facebook") },
        onClick = { menuExpanded = false; openUrl(context, GOBLIN_FACEBOOK_URL) },
        leadingIcon = { Icon(Icons.Rounded.Groups, contentDescription = null) },
        trailingIcon = { Icon(Icons.AutoMirrored.Rounded.OpenInNew, contentDescription = null) }
      )
    }
  }

  // Both the confirm button and dismissal by tapping outside simply clear the flag, which removes
  // the dialog on the next recomposition.
  if (aboutDialogShown) {
    AlertDialog(
      onDismissRequest = { aboutDialogShown = false },
      confirmButton = { TextButton(onClick = { aboutDialogShown = false }) { Text("Cerrar") } },
      icon = { Icon(Icons.Rounded.Info, contentDescription = null, tint = GoblinTokens.Cyan) },
      title = { Text("Acerca de") },
      containerColor = GoblinTokens.SurfaceRaised,
      text = {
        Column(
          modifier = Modifier.fillMaxWidth(),
          verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
          Text(
            "Goblin PC crea y modifica. Goblin Viewer consulta, visualiza y acompaña el trabajo.",
            color = GoblinTokens.TextSecondary,
            style = MaterialTheme.typography.bodyMedium
          )
          Text(
            "Versión 0.9.4 · BETA 1.3",
            color = GoblinTokens.TextSecondary,
            style = MaterialTheme.typography.bodySmall
          )
          Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(4.dp)
          ) {
            Text(
              "Proyecto en desarrollo 🇨🇴",
              color = GoblinTokens.Cyan,
              fontWeight = FontWeight.Bold,
              style = MaterialTheme.typography.titleSmall
            )
            Text(
              "Gracias por confiar en Goblin Viewer",
              color = GoblinTokens.TextPrimary,
              fontWeight = FontWeight.SemiBold,
              style = MaterialTheme.typography.bodyMedium
            )
            Text(
              "Seguimos mejorando la experiencia para escultores, artesanos y talleres de icopor/EPS.",
              color = GoblinTokens.TextSecondary,
              style = MaterialTheme.typography.bodySmall
            )
          }
          // weight(1f) on each button splits the row width equally between the two links.
          Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
          ) {
            // These buttons leave aboutDialogShown set, so the dialog is still open when the user
            // returns from the external app.
            TextButton(
              onClick = { openUrl(context, GOBLIN_WEBSITE_URL) },
              modifier = Modifier.weight(1f)
            ) { Text("Sitio web") }
            TextButton(
              onClick = { openUrl(context, GOBLIN_FACEBOOK_URL) },
              modifier = Modifier.weight(1f)
            ) { Text("Facebook") }
          }
        }
      }
    )
  }

  if (updateDialogShown) {
    AlertDialog(
      onDismissRequest = { updateDialogShown = false },
      confirmButton = { TextButton(onClick = { updateDialogShown = false }) { Text("Cerrar") } },
      icon = { Icon(Icons.Rounded.Refresh, contentDescription = null, tint = GoblinTokens.Cyan) },
      title = { Text("Actualizaciones") },
      containerColor = GoblinTokens.SurfaceRaised,
      text = {
        Column(
          modifier = Modifier.fillMaxWidth(),
          verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
          Text(
            "Goblin Viewer comprueba automáticamente si hay una nueva versión como máximo una vez al día.",
            color = GoblinTokens.TextSecondary,
            style = MaterialTheme.typography.bodyMedium
          )
          // Swapping both flags in one click makes the next recomposition drop this dialog and
          // show the manual check in its place.
          OutlinedButton(
            onClick = { updateDialogShown = false; manualUpdateShown = true },
            modifier = Modifier.fillMaxWidth()
          ) { Text("Buscar ahora") }
        }
      }
    )
  }

  if (manualUpdateShown) {
    // The callback clears the flag, so the check stays on screen until it invokes that callback.
    GoblinManualUpdateCheck({ manualUpdateShown = false })
  }
}

// Failures such as a missing browser are ignored.
private fun openUrl(context: Context, url: String) {
  try {
    // Uri.parse does not validate its input, so a bad address only fails here, when no activity
    // can handle the intent.
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
  } catch (_: Throwable) {
  }
}
