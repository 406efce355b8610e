/*
 * Shows one step of an assembly project at a time: a header with a step counter and piece label, a
 * scene of the active piece, and a panel for navigation and a preview slider. The current step and
 * preview progress are Compose state keyed on the project name, so passing a project with a
 * different name starts fresh. Every change of step resets the preview to 75 and reports the new
 * index through onStepChanged. Opening a sheet is passed through to the panel unchanged.
 */
package com.obtano.viewer.assembly

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obtano.viewer.ui.GoblinAboutMenu
import kotlin.math.max

private val AssemblyOrange = Color(0xFFFF8A22)
private val AssemblyGreen = Color(0xFF4DD36F)
private val AssemblyCyan = Color(0xFF22D3EE)
private val AssemblyContextA = Color(0xFFE9E8DE)
private val AssemblyContextB = Color(0xFFD9D8CF)
private val AssemblyContextCurrentLayer = Color(0xFFF1F0E8)

@Composable
fun AssemblyViewerScreen(
    project: AssemblyProject,
    initialStepIndex: Int,
    onStepChanged: (Int) -> Unit,
    onBack: () -> Unit,
    onOpenSheet: (Int) -> Unit
) {
    // lastIndex is -1 for an empty list, so max(0, lastStep) keeps the coerceIn range valid. For
    // example, initialStepIndex 9 with 4 steps starts at 3, and with no steps it starts at 0.
    val lastStep = project.steps.lastIndex
    var currentStep by remember(project.projectName) {
        mutableStateOf(initialStepIndex.coerceIn(0, max(0, lastStep)))
    }
    var previewProgress by remember(project.projectName) {
        mutableStateOf(75f)
    }

    // This check must come before project.steps[currentStep], which would throw on an empty list.
    if (project.steps.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("Este proyecto no contiene pasos de Assembly.")
        }
        return
    }

    val activeStep = project.steps[currentStep]
    // activePiece is null when the step's pieceId has no entry in piecesById. The header then
    // falls back to the first 12 characters of the id.
    val activePiece = project.piecesById[activeStep.pieceId]
    // Dependency ids with no matching piece are dropped, not reported.
    val previousPieces = activeStep.dependsOn.mapNotNull { project.piecesById[it] }
    // Pieces placed by the steps before the current one, each piece id only once.
    val contextPieces = remember(project.projectName, currentStep) {
        project
            .steps
            .take(currentStep)
            .mapNotNull { project.piecesById[it.pieceId] }
            .distinctBy { it.pieceId }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(top = 8.dp),
        verticalArrangement = Arrangement.Top
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, contentDescription = "Volver") }
            Column(Modifier.weight(1f)) {
                Text("Ensamblaje", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, maxLines = 1)
                // The counter is 1-based, so index 0 of 5 steps reads "Paso 1 / 5".
                Text(
                    "Paso ${currentStep + 1} / ${project.steps.size} · Pieza ${activePiece?.label ?: activeStep.pieceId.take(12)}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1
                )
            }
            GoblinAboutMenu()
        }

        // weight(1f) gives the scene all the height left between the header row and the step
        // panel.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentAlignment = Alignment.TopStart
        ) {
            AssemblyScene(
                project = project,
                activePiece = activePiece,
                previousPieces = previousPieces,
                contextPieces = contextPieces,
                previewProgress = previewProgress
            )
        }

        // Slider values are clamped to 0..100. onStepSelected clamps the requested index to
        // 0..lastStep and does nothing when it equals the current step, so onStepChanged fires
        // only on a real change.
        AssemblyStepPanel(
            project = project,
            step = activeStep,
            activePiece = activePiece,
            previousPieces = previousPieces,
            currentStep = currentStep,
            totalSteps = project.steps.size,
            previewProgress = previewProgress,
            onPreviewProgressChanged = { previewProgress = it.coerceIn(0f, 100f) },
            onStepSelected = { step ->
                val next = step.coerceIn(0, lastStep)
                if (next != currentStep) {
                    // The index is assigned first, so onStepChanged below receives the new value.
                    currentStep = next
                    previewProgress = 75f
                    onStepChanged(currentStep)
                }
            },
            onPrevious = {
                if (currentStep > 0) {
                    // Previous is ignored at step 0, so the index never goes below zero.
                    currentStep -= 1
                    previewProgress = 75f
                    onStepChanged(currentStep)
                }
            },
            onNext = {
                if (currentStep < lastStep) {
                    // Next is ignored at the last step, so the index stays within project.steps.
                    currentStep += 1
                    previewProgress = 75f
                    onStepChanged(currentStep)
                }
            },
            onOpenSheet = onOpenSheet
        )
    }

}
