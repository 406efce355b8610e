/*
 * Renders the control card for one assembly step: a step counter with arrow navigation, the step's
 * title and description, one summary line of supports and tip, and a row of action buttons. The
 * panel keeps no state of its own. The caller owns the current step index, and every navigation
 * button reports the target through onPrevious, onNext or onJumpToStep. The caller is then
 * expected to recompose the panel with the new index. A separate legend item draws a coloured
 * bullet beside a one-line label.
 */
package com.obtano.viewer.assembly

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.obtano.viewer.ui.GoblinTokens

/**
 * Only the bullet glyph takes the given colour; the label always uses the theme's onSurfaceVariant
 * and is capped at one line.
 */
@Composable
private fun AssemblyLegendItem(modifier: Modifier = Modifier, color: Color, label: String) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = "●", color = color, style = MaterialTheme.typography.bodySmall)
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 1,
        )
    }
}

/**
 * stepIndex is zero-based and total is the step count, so stepIndex 0 with total 5 shows "Step 1
 * of 5".
 */
@Composable
private fun AssemblyStepPanel(
    project: AssemblyProject,
    step: AssemblyStep,
    piece: AssemblyPiece?,
    supports: List<AssemblyPiece>,
    stepIndex: Int,
    total: Int,
    separationPercent: Float,
    onSeparationChanged: (Float) -> Unit,
    onJumpToStep: (Int) -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onOpenSheet: (Int) -> Unit,
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 8.dp),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(
            containerColor = GoblinTokens.surface.copy(alpha = 0.97f)
        ),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "Step ${stepIndex + 1} of $total",
                    modifier = Modifier.weight(1f),
                    color = GoblinTokens.textLow,
                    style = MaterialTheme.typography.labelMedium,
                )
                // The previous arrow is disabled on the first step, and the next arrow is disabled
                // on the last, so with total 1 both are disabled.
                IconButton(onClick = onPrevious, enabled = stepIndex > 0, modifier = Modifier.size(40.dp)) {
                    Icon(Icons.Filled.ArrowBack, contentDescription = "Previous assembly step")
                }
                IconButton(onClick = onNext, enabled = stepIndex < total - 1, modifier = Modifier.size(40.dp)) {
                    Icon(Icons.Filled.ArrowForward, contentDescription = "Next assembly step")
                }
            }
            Text(step.title, color = GoblinTokens.textHigh, style = MaterialTheme.typography.titleMedium)
            Text(step.description, color = GoblinTokens.textMid, style = MaterialTheme.typography.bodySmall)
            Text(
                text = buildString {
                    if (supports.isNotEmpty()) {
                        append("Supported by: ")
                        append(supports.joinToString(", ") { it.sequenceId.toString() })
                    }
                    step.instructions.takeIf { it.isNotBlank() }?.let {
                        if (isNotEmpty()) append("  •  ")
                        append("Tip: ").append(it)
                    }
                },
                color = GoblinTokens.textLow,
                style = MaterialTheme.typography.labelSmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                Box(Modifier.height(40.dp), contentAlignment = Alignment.Center) {
                    // This button is disabled when piece is null; otherwise it opens the sheet
                    // given by the piece's sheetIndex.
                    OutlinedButton(onClick = { piece?.let { onOpenSheet(it.sheetIndex) } }, enabled = piece != null) {
                        Text("View Piece")
                    }
                }
                Box(Modifier.height(40.dp), contentAlignment = Alignment.Center) {
                    // The target is clamped to 0 as well as gated by enabled, so a click can never
                    // request a negative index.
                    OutlinedButton(onClick = { onJumpToStep((stepIndex - 1).coerceAtLeast(0)) }, enabled = stepIndex > 0) {
                        Text("Back")
                    }
                }
                Box(Modifier.height(40.dp), contentAlignment = Alignment.Center) {
                    // The target is clamped to total - 1, so from stepIndex 3 of 5 it requests 4,
                    // and from 4 it cannot go past 4.
                    OutlinedButton(onClick = { onJumpToStep((stepIndex + 1).coerceAtMost(total - 1)) }, enabled = stepIndex < total - 1) {
                        Text("Next")
                    }
                }
                // The weighted spacer pushes Done to the far end of the row.
                Spacer(Modifier.weight(1f))
                // Done is never disabled. It advances one step like Next, but on the last step a
                // click does nothing.
                androidx.compose.material3.Button(onClick = {
                    if (stepIndex < total - 1) onJumpToStep(stepIndex + 1)
                }) { Text("Done") }
            }
        }
    }
}
