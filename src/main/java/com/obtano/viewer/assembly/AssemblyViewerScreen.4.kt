/*
 * Shows one assembly step as a card. The card holds the piece header and step counter, a layer,
 * sheet and support summary, connectors, instructions and project warnings. In Z-stacked contour
 * mode it also shows a legend and a placement guide that turns a percentage into centimetres. The
 * caller owns the step index and placement percent and gets changes through callbacks. The only
 * local state is the quick-jump slider's thumb position, which is reported through onStepChange
 * when a drag ends. The previous and next buttons are disabled at the ends, and the sheet button
 * appears only when the piece has a sheet index.
 */
package com.obtano.viewer.assembly

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.math.round
import kotlin.math.roundToInt

/**
 * stepIndex is zero-based and expected to lie in 0 until stepCount. A null piece still renders the
 * card, but the placement guide and the sheet button are hidden.
 */
@Composable
private fun AssemblyStepPanel(
    step: AssemblyStep,
    project: AssemblyProject,
    piece: AssemblyPiece?,
    placementPercent: Float,
    stepCount: Int,
    stepIndex: Int,
    supportPieces: List<AssemblyPiece>,
    onPlacementPercentChange: (Float) -> Unit,
    onStepChange: (Int) -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onOpenSheet: (Int) -> Unit,
) {
    Card {
        Column(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // A missing piece falls back to an em dash so the header keeps its layout.
                val info = piece?.label ?: "—"
                Text(
                    text = "Pieza $info",
                    fontWeight = FontWeight.Bold,
                )
                // Converts the zero-based index for display, so index 0 of 5 steps reads "Paso
                // 1/5".
                Text(
                    text = "Paso ${stepIndex + 1}/$stepCount",
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                )
            }
            // Parts are joined with middle dots, and the sheet and support parts are appended only
            // when present. A piece on layer 3 with no sheet and supports A and B reads "Capa 3 ·
            // Soporte: A, B".
            Text(
                buildString {
                    append("Capa ${piece?.layerIndex ?: "—"}")
                    piece?.sheetIndex?.let { append(" · Plancha $it") }
                    if (supportPieces.isNotEmpty()) {
                        append(" · Soporte: ${supportPieces.joinToString { it.label }}")
                    }
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // The connector line is omitted when the step has none. The default joinToString
            // separator gives "a, b, c".
            if (step.connectorIds.isNotEmpty()) {
                Text(
                    text = "Uniones: ${step.connectorIds.joinToString()}",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Instructions are optional per step and are skipped when null.
            step.instructions?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            // Warnings come from the project, not the step, so the same list repeats on every
            // step.
            if (project.warnings.isNotEmpty()) {
                project.warnings.forEach { warning ->
                    Text(
                        "• $warning",
                        color = MaterialTheme.colorScheme.tertiary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // The legend is tied to the stacked-contour overlay and is hidden in other modes.
            if (project.overlayMode == AssemblyOverlayMode.Z_STACKED_CONTOURS) {
                AssemblyLegendCompact()
            }
            // Needs a non-null piece because the maximum offset is computed from it and the
            // project.
            if (project.overlayMode == AssemblyOverlayMode.Z_STACKED_CONTOURS && piece != null) {
                // Placement guide: percentage (0..100) of the full placement offset, shown in cm
                val maxOffsetCm = piece.placementOffsetForPcParity(project).lengthCm()
                // The percent is clamped before scaling, so an out-of-range value never exceeds
                // the full offset. For example, a 12.5 cm maximum at 40% gives 5.0 cm.
                val currentOffsetCm = maxOffsetCm * (placementPercent.coerceIn(0f, 100f) / 100f)
                // Rounds to one decimal by scaling by ten. For example, 4.96 becomes 49.6, which
                // rounds to 50.0 and displays as 5.0. Exact halves round to the even neighbour.
                val displayOffsetCm = round(currentOffsetCm * 10.0) / 10.0
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("Guía de colocación", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall)
                        // toInt truncates the raw percent, so 99.7 shows as 99%, while the
                        // centimetre figure uses the clamped, rounded value.
                        Text("${placementPercent.toInt()}% · ${displayOffsetCm} cm", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall)
                    }
                    // Every drag change goes straight to the caller with no local buffer, unlike
                    // the step slider below, so the caller must store the value for the thumb to
                    // move.
                    Slider(
                        value = placementPercent,
                        onValueChange = onPlacementPercentChange,
                        valueRange = 0f..100f,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(32.dp),
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Shortcuts to the ends of the guide: 100% is the full placement offset
                        // and 0% is no offset.
                        OutlinedButton(
                            onClick = { onPlacementPercentChange(100f) },
                            modifier = Modifier
                                .weight(1f)
                                .height(42.dp),
                        ) {
                            Text("100%")
                        }
                        Button(
                            onClick = { onPlacementPercentChange(0f) },
                            modifier = Modifier
                                .weight(1f)
                                .height(42.dp),
                        ) {
                            Text("0%")
                        }
                    }
                }
            }
            // Hidden for a single step, since the slider range would collapse to 0..0.
            if (stepCount > 1) {
                // Local slider position; the step is only committed when dragging ends
                var sliderValue by remember(stepIndex, stepCount) { mutableStateOf(stepIndex.toFloat()) }
                Column(verticalArrangement = Arrangement.spacedBy(0.dp)) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("Avance rápido", color = MaterialTheme.colorScheme.onSurfaceVariant, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelMedium)
                        // Previews the step under the thumb while dragging, rounded and clamped to
                        // 0..stepCount-1, before anything is committed.
                        Text(
                            "Paso ${sliderValue.roundToInt().coerceIn(0, stepCount - 1) + 1}/$stepCount",
                            color = MaterialTheme.colorScheme.primary,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                    // Only the local value changes during a drag. onValueChangeFinished sends the
                    // rounded index, so releasing at 2.6 selects index 3, shown as step 4.
                    Slider(
                        value = sliderValue,
                        onValueChange = { sliderValue = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(30.dp),
                        valueRange = 0f..(stepCount - 1).toFloat(),
                        onValueChangeFinished = { onStepChange(sliderValue.roundToInt()) },
                    )
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                OutlinedButton(
                    onClick = onPrevious,
                    enabled = stepIndex > 0,
                    modifier = Modifier
                        .weight(1f)
                        .height(42.dp),
                ) {
                    Text("ANTERIOR")
                }
                OutlinedButton(
                    onClick = onNext,
                    enabled = stepIndex < stepCount - 1,
                    modifier = Modifier
                        .weight(1f)
                        .height(42.dp),
                ) {
                    Text("SIGUIENTE")
                }
            }
            // Copying the index into a local val lets the null check smart-cast it and lets the
            // click lambda capture a non-null value.
            val sheetIndex = piece?.sheetIndex
            if (sheetIndex != null) {
                Button(
                    onClick = { onOpenSheet(sheetIndex) },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // A single line keeps the button height fixed even when the label is long.
                    Text("VER EN PLANCHA $sheetIndex", maxLines = 1)
                }
            }
        }
    }
}
