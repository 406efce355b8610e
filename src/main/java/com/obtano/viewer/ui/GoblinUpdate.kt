/*
 * Shows the viewer's update prompts as Compose dialogs, using results from GoblinUpdateChecker.
 * The automatic prompt asks the checker whether a check is due, starts one, and shows a dialog
 * only when an update is available. The manual check always runs, shows a progress dialog, and
 * then shows one of three dialogs: update available, already current, or error. Both paths share
 * GoblinUpdateAvailableDialog and openOfficialUpdatePage, and each keeps its result in remembered
 * Compose state set from the checker callback.
 */
package com.obtano.viewer.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal const val UPDATE_PREFS = "goblin_viewer_updates"
internal const val KEY_LAST_AUTO_CHECK = "last_auto_check_ms"
/**
 * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds, which is one day.
 */
internal const val AUTO_CHECK_INTERVAL_MS = 24L * 60L * 60L * 1000L

const val GOBLIN_VIEWER_UPDATE_MANIFEST_URL =
    "https://viewer-updates.example/updates/viewer/latest.json"

const val GOBLIN_VIEWER_DOWNLOAD_URL =
    "https://viewer-updates.example/descargar/viewer/"

@Composable
fun GoblinAutoUpdatePrompt() {
    val context = LocalContext.current
    // Null means there is nothing to show. A non-null value is set only from an Available result
    // and is cleared again by either dialog button.
    var availableUpdate by remember { mutableStateOf<GoblinUpdateInfo?>(null) }
    var checked by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        // checked is set before the asynchronous call starts. While this state stays remembered,
        // the effect can start at most one automatic check even if it runs again.
        if (!checked && GoblinUpdateChecker.shouldAutoCheck(context)) {
            checked = true
            // markAutoCheck = true tells the checker that this is the automatic check, unlike the
            // manual path below. Results other than Available are ignored, so the user sees
            // nothing when the app is current or the check fails.
            GoblinUpdateChecker.checkAsync(context, markAutoCheck = true) { result ->
                if (result is GoblinUpdateResult.Available) {
                    availableUpdate = result.info
                }
            }
        }
    }

    // The early return makes this composable emit nothing until an update arrives, and again after
    // it is dismissed.
    val update = availableUpdate ?: return
    GoblinUpdateAvailableDialog(
        info = update,
        onLater = { availableUpdate = null },
        onUpdate = {
            openOfficialUpdatePage(context, update.downloadUrl)
            availableUpdate = null
        }
    )
}

@Composable
fun GoblinManualUpdateCheck(onClose: () -> Unit) {
    val context = LocalContext.current
    var loading by remember { mutableStateOf(true) }
    var result by remember { mutableStateOf<GoblinUpdateResult?>(null) }

    LaunchedEffect(Unit) {
        // markAutoCheck = false keeps a manual check separate from the automatic-check
        // bookkeeping. The callback sets the result before clearing loading, so the next
        // recomposition picks the matching dialog branch.
        GoblinUpdateChecker.checkAsync(context, markAutoCheck = false) { update ->
            result = update
            loading = false
        }
    }

    when {
        // The branches are tested in order. Loading comes first, so the progress dialog stays up
        // until the callback fires, whatever result holds.
        loading -> {
            AlertDialog(
                onDismissRequest = onClose,
                confirmButton = { TextButton(onClick = onClose) { Text("Cancelar") } },
                icon = { Icon(Icons.Filled.Refresh, contentDescription = null, tint = GoblinTokens.Cyan) },
                title = { Text("Buscando actualizaciones") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                        LinearProgressIndicator(
                            modifier = Modifier.fillMaxWidth(),
                            color = GoblinTokens.Cyan,
                            trackColor = GoblinTokens.SurfaceSoft
                        )
                        Text("Consultando la versión disponible en viewer-updates.example.")
                    }
                },
                containerColor = GoblinTokens.SurfaceRaised
            )
        }
        result is GoblinUpdateResult.Available -> {
            // The explicit cast is needed because result is a delegated property, and Kotlin
            // cannot smart-cast it after the is check.
            val info = (result as GoblinUpdateResult.Available).info
            GoblinUpdateAvailableDialog(
                info = info,
                onLater = onClose,
                onUpdate = {
                    openOfficialUpdatePage(context, info.downloadUrl)
                    onClose()
                }
            )
        }
        result is GoblinUpdateResult.Current -> {
            val current = result as GoblinUpdateResult.Current
            AlertDialog(
                onDismissRequest = onClose,
                confirmButton = { TextButton(onClick = onClose) { Text("Cerrar") } },
                icon = { Icon(Icons.Filled.CheckCircle, contentDescription = null, tint = GoblinTokens.Cyan) },
                title = { Text("Versión actualizada") },
                text = {
                    Text(
                        "Tienes la versión 0.9.4. La última versión publicada es ${current.latestVersion}.",
                        color = GoblinTokens.TextSecondary
                    )
                },
                containerColor = GoblinTokens.SurfaceRaised
            )
        }
        else -> {
            val error = result as? GoblinUpdateResult.Error
            AlertDialog(
                onDismissRequest = onClose,
                confirmButton = { TextButton(onClick = onClose) { Text("Cerrar") } },
                icon = { Icon(Icons.Filled.Warning, contentDescription = null, tint = GoblinTokens.Cyan) },
                title = { Text("No se pudo comprobar") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(error?.message ?: "No se pudo comprobar la actualización.", color = GoblinTokens.TextSecondary)
                        Text("Comprueba tu conexión a Internet y vuelve a intentarlo desde Ajustes.", color = GoblinTokens.TextSecondary)
                    }
                },
                containerColor = GoblinTokens.SurfaceRaised
            )
        }
    }
}

@Composable
private fun GoblinUpdateAvailableDialog(
    info: GoblinUpdateInfo,
    onLater: () -> Unit,
    onUpdate: () -> Unit
) {
    AlertDialog(
        // Required updates cannot be dismissed by tapping outside the dialog.
        onDismissRequest = { if (!info.required) onLater() },
        confirmButton = {
            TextButton(onClick = onUpdate) {
                Text("Actualizar")
            }
        },
        dismissButton = {
            TextButton(onClick = onLater) {
                Text("Más tarde")
            }
        },
        icon = { Icon(Icons.Filled.Info, contentDescription = null, tint = GoblinTokens.Cyan) },
        title = {
            Text(if (info.required) "Actualización importante" else info.title)
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
                Text("Goblin Viewer ${info.version}", color = GoblinTokens.TextPrimary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Text(info.notes, color = GoblinTokens.TextSecondary)
                if (info.required) {
                    Text(
                        "Esta actualización está marcada como importante. Se recomienda instalarla antes de continuar el trabajo.",
                        color = GoblinTokens.Cyan,
                        style = MaterialTheme.typography.bodySmall,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        },
        containerColor = GoblinTokens.SurfaceRaised
    )
}

private fun openOfficialUpdatePage(context: Context, url: String) {
    // If parsing throws, getOrNull returns null and the fixed download page constant is opened
    // instead.
    val target = runCatching { Uri.parse(url) }.getOrNull()
        ?: Uri.parse(GOBLIN_VIEWER_DOWNLOAD_URL)
    // Any exception from startActivity, such as ActivityNotFoundException when no app can open the
    // link, is caught and dropped. The callers then clear their dialog state without crashing.
    runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, target))
    }
}
