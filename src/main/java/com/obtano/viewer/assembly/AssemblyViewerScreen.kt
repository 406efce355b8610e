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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.android.filament.Engine
import com.google.android.filament.MaterialInstance
import com.obtano.viewer.gvas.PointCm
import com.obtano.viewer.gvas.PolygonCm
import com.obtano.viewer.ui.GoblinAboutMenu
import com.obtano.viewer.ui.GoblinTokens
import dev.romainguy.kotlin.math.Float2
import dev.romainguy.kotlin.math.Float3
import io.github.sceneview.SceneScope
import io.github.sceneview.SceneView
import io.github.sceneview.geometries.Geometry
import io.github.sceneview.rememberCameraManipulator
import io.github.sceneview.rememberEngine
import io.github.sceneview.rememberMaterialLoader
import io.github.sceneview.rememberModelLoader
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round
import kotlin.math.roundToInt
import kotlin.math.sqrt
import org.maplibre.earcut4j.Earcut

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
                selectedPiece = activePiece,
                connectedSupports = previousPieces,
                previousAssembled = contextPieces,
                separationPercent = previewProgress
            )
        }

        // Slider values are clamped to 0..100. onStepChange clamps the requested index to
        // 0..lastStep and does nothing when it equals the current step, so onStepChanged fires
        // only on a real change.
        AssemblyStepPanel(
            project = project,
            step = activeStep,
            piece = activePiece,
            supportPieces = previousPieces,
            stepIndex = currentStep,
            stepCount = project.steps.size,
            placementPercent = previewProgress,
            onPlacementPercentChange = { previewProgress = it.coerceIn(0f, 100f) },
            onStepChange = { step ->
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

/*
 * Pairs flat vertex floats with an index array, visible only in this file.
 */
private data class AssemblySolidMesh(
    val vertices: FloatArray,
    val indices: IntArray,
)

/*
 * Renders the 3D assembly view for one selected piece. It turns the project's layer polygons and
 * the already-placed pieces into scene solids, builds a separated copy of the selected piece that
 * slides back toward its placed position as separationPercent falls, and hands everything to
 * assemblySceneContent inside a SceneView. Every derived mesh, offset and path is cached with
 * remember and rebuilt only when its listed keys change. Solids are built only in
 * Z_STACKED_CONTOURS overlay mode; in any other mode the context lists are empty and the selected
 * and animated solids are null, while the arrow path is still computed.
 */
/**
 * Base colours for the materials built in AssemblyScene: the three context shades tint lower
 * layers and already-placed pieces, orange and green are passed to the scene content, and cyan
 * becomes the arrow material.
 */
private val AssemblyOrange = GoblinTokens.Orange
private val AssemblyGreen = Color(0xFF4DD36F)
private val AssemblyCyan = Color(0xFF22D3EE)
private val AssemblyContextA = Color(0xFFE9E8DE)
private val AssemblyContextB = Color(0xFFD9D8CF)
private val AssemblyContextCurrentLayer = Color(0xFFF1F0E8)

/**
 * Takes the project, the piece being placed, the supports joined to it, the pieces assembled
 * before it and a slider value in percent; a separationPercent of 0 leaves the animated copy at
 * the placed position, and 100 or more moves it by the full placement offset.
 */
@Composable
private fun AssemblyScene(
    project: AssemblyProject,
    selectedPiece: AssemblyPiece?,
    connectedSupports: List<AssemblyPiece>,
    previousAssembled: List<AssemblyPiece>,
    separationPercent: Float
) {
    // The engine and loaders are remembered across recompositions, and the material loader is the
    // key for every material below, so materials are recreated only when the loader changes.
    val engine = rememberEngine()
    val modelLoader = rememberModelLoader(engine)
    val materialLoader = rememberMaterialLoader(engine)
    val distance = project.maxDimensionMeters
    // The orbit home point scales with the model's largest dimension so the framing stays
    // proportional; for example, 1 m puts the camera at (0.82, 0.45, 2.25), looking at the origin.
    val cameraManipulator = rememberCameraManipulator(
        orbitHomePosition = Float3(distance * 0.82f, distance * 0.45f, distance * 2.25f),
        targetPosition = Float3(0f, 0f, 0f)
    )

    val contextA = remember(materialLoader) { materialLoader.createColorInstance(AssemblyContextA, metallic = 0.0f, roughness = 0.94f, reflectance = 0.28f) }
    val contextB = remember(materialLoader) { materialLoader.createColorInstance(AssemblyContextB, metallic = 0.0f, roughness = 0.92f, reflectance = 0.30f) }
    val contextCurrentLayer = remember(materialLoader) { materialLoader.createColorInstance(AssemblyContextCurrentLayer, metallic = 0.0f, roughness = 0.90f, reflectance = 0.32f) }
    val orange = remember(materialLoader) { materialLoader.createColorInstance(AssemblyOrange, metallic = 0.0f, roughness = 0.72f, reflectance = 0.38f) }
    val green = remember(materialLoader) { materialLoader.createColorInstance(AssemblyGreen, metallic = 0.0f, roughness = 0.76f, reflectance = 0.36f) }
    // The arrow material is unlit and 44% opaque, so it keeps the same shade under any lighting
    // and lets the geometry behind it show through.
    val cyan = remember(materialLoader) { materialLoader.createUnlitColorInstance(AssemblyCyan.copy(alpha = 0.44f)) }

    // With no selected piece this falls back to 0, so the lower-layer filters below only keep
    // layers or pieces whose index is under 0.
    val selectedLayerIndex = selectedPiece?.layerIndex ?: 0

    // Each lower-layer solid is paired with its layer index for the scene content, and layers
    // whose polygons produce no mesh are dropped by mapNotNull.
    val contextLayers = remember(project.projectName, selectedLayerIndex, project.layers, previousAssembled) {
        if (project.overlayMode == AssemblyOverlayMode.Z_STACKED_CONTOURS) {
            if (project.layers.isNotEmpty()) {
                project.layers
                    .asSequence()
                    .filter { it.index < selectedLayerIndex }
                    .mapNotNull { layer ->
                        layer.polygons.toSceneSolid(
                            layer,
                            layer.zCm,
                            layer.thicknessCm,
                            project.centerCm,
                            260
                        )?.let { mesh -> layer.index to mesh }
                    }
                    .toList()
            } else {
                // Without layer data, fall back to the pieces already placed on lower layers.
                previousAssembled
                    .asSequence()
                    .filter { it.layerIndex < selectedLayerIndex }
                    .mapNotNull { previous ->
                        val geometry = previous.geometry ?: return@mapNotNull null
                        // Pieces without geometry are skipped, and a null layer is passed because
                        // no layer data exists; each piece supplies its own z and thickness
                        // instead.
                        listOf(geometry).toSceneSolid(
                            null,
                            previous.positionCm.z,
                            previous.thicknessCm,
                            project.centerCm,
                            220
                        )?.let { mesh -> previous.layerIndex to mesh }
                    }
                    .toList()
            }
        } else {
            emptyList()
        }
    }

    // Context for the selected layer itself, built from the pieces already placed on it, each
    // using its own geometry and the layer looked up by its index.
    val currentLayerContext = remember(project.projectName, selectedLayerIndex, previousAssembled, project.layers) {
        if (project.overlayMode == AssemblyOverlayMode.Z_STACKED_CONTOURS) {
            val alreadyPlacedOnCurrentLayer = previousAssembled
                .asSequence()
                .filter { it.layerIndex == selectedLayerIndex }
                .mapNotNull { piece ->
                    val geometry = piece.geometry ?: return@mapNotNull null
                    val layer = project.layersByIndex[piece.layerIndex]
                    listOf(geometry).toSceneSolid(
                        layer,
                        piece.positionCm.z,
                        piece.thicknessCm,
                        project.centerCm,
                        300
                    )
                }
                .toList()
            alreadyPlacedOnCurrentLayer
        } else {
            emptyList()
        }
    }

    // The full offset between the separated and placed positions, or null when nothing is
    // selected.
    val placementOffsetCm = remember(selectedPiece, project.layers, project.centerCm, project.maxDimensionMeters) {
        selectedPiece?.placementOffset(project)
    }
    // The slider percent is mapped to 0..1 and clamped: 50 gives 0.5, 150 gives 1.0 and -10 gives
    // 0.0.
    val animationFactor = (separationPercent / 100f).coerceIn(0f, 1f)
    // This is keyed on separationPercent, so the scaled offset follows every slider change even
    // though animationFactor itself is not a key.
    val animatedOffset = remember(separationPercent, placementOffsetCm) {
        placementOffsetCm?.scaled(animationFactor.toDouble())
    }

    // The selected piece at its placed position with no offset; null outside Z_STACKED_CONTOURS or
    // when the piece or its geometry is missing.
    val selectedSolid = remember(project.centerCm, selectedPiece, project.layers) {
        val piece = selectedPiece
        val geometry = piece?.geometry
        if (project.overlayMode != AssemblyOverlayMode.Z_STACKED_CONTOURS || piece == null || geometry == null) {
            null
        } else {
            val layer = project.layersByIndex[piece.layerIndex]
            listOf(geometry).toSceneSolid(
                layer,
                piece.positionCm.z,
                piece.thicknessCm,
                project.centerCm,
                340
            )
        }
    }

    // Same mesh arguments as selectedSolid but displaced by the scaled offset, so it is also null
    // whenever no placement offset exists.
    val animatedSolid = remember(project.centerCm, selectedPiece, project.layers, animatedOffset) {
        val piece = selectedPiece
        val geometry = piece?.geometry
        if (project.overlayMode != AssemblyOverlayMode.Z_STACKED_CONTOURS || animatedOffset == null || piece == null || geometry == null) {
            null
        } else {
            val layer = project.layersByIndex[piece.layerIndex]
            listOf(geometry).toSceneSolid(
                layer,
                piece.positionCm.z,
                piece.thicknessCm,
                project.centerCm,
                340,
                animatedOffset
            )
        }
    }

    // Supports without geometry are skipped, and the list is empty outside Z_STACKED_CONTOURS.
    val connectedSupportSolids = remember(project.centerCm, connectedSupports, project.layers) {
        if (project.overlayMode != AssemblyOverlayMode.Z_STACKED_CONTOURS) {
            emptyList()
        } else {
            connectedSupports.mapNotNull { piece ->
                val geometry = piece.geometry ?: return@mapNotNull null
                val layer = project.layersByIndex[piece.layerIndex]
                // Each support is pushed along its slice normal by max(0.28, 22% of its
                // thickness): a 2 cm piece gives 0.44, while a 1 cm piece gives 0.22, which is
                // raised to the 0.28 floor.
                val depth = max(0.28, piece.thicknessCm * 0.22)
                // The normal is normalized so that depth alone sets how far the support moves.
                val normal = piece.sliceNormal.normalized()
                listOf(geometry).toSceneSolid(
                    layer,
                    piece.positionCm.z,
                    piece.thicknessCm,
                    project.centerCm,
                    320,
                    PlacementOffsetCm(
                        x = normal.x * depth,
                        y = normal.y * depth,
                        z = normal.z * depth
                    ),
                    1.018
                )
            }
        }
    }

    // Arrow runs from the separated position back to the piece's placed position.
    val selectedArrowPath = remember(project.centerCm, selectedPiece, animatedOffset, project.layers) {
        // A missing piece, geometry, offset or first ring each yields an empty path.
        val piece = selectedPiece ?: return@remember emptyList()
        val geometry = piece.geometry ?: return@remember emptyList()
        val offset = animatedOffset ?: return@remember emptyList()
        val layer = project.layersByIndex[piece.layerIndex]
        // The arrow is anchored at the approximate centroid of the geometry's first ring, lifted
        // into world space at local height 0 and the piece's z.
        val anchor = geometry.rings.firstOrNull()?.centroidApprox() ?: return@remember emptyList()
        val sourceStart = layer.localToWorld(anchor.x, anchor.y, 0.0, piece.positionCm.z)
        val sourceEnd = Vec3Cm(
            x = sourceStart.x + offset.x,
            y = sourceStart.y + offset.y,
            z = sourceStart.z + offset.z
        )
        // Both ends are converted to scene coordinates relative to the project centre, with the
        // offset end listed first.
        listOf(
            sourceToScene(sourceEnd.x, sourceEnd.y, sourceEnd.z, project.centerCm),
            sourceToScene(sourceStart.x, sourceStart.y, sourceStart.z, project.centerCm)
        )
    }

    // The radius follows model size within fixed bounds: 2 m gives 0.0026, 0.5 m gives 0.00065,
    // which is raised to 0.0012, and 5 m gives 0.0065, which is capped at 0.0032.
    val arrowRadius = (project.maxDimensionMeters * 0.0013f).coerceIn(0.0012f, 0.0032f)

    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black),
        contentAlignment = Alignment.TopStart
    ) {
        // Shadows and post-processing are disabled, and the near clipping plane is set to 0.1.
        SceneView(
            modifier = Modifier.fillMaxSize(),
            engine = engine,
            modelLoader = modelLoader,
            materialLoader = materialLoader,
            isShadowingEnabled = false,
            isPostProcessingEnabled = false,
            cameraNear = 0.1f,
            cameraManipulator = cameraManipulator
        ) {
            // All scene nodes are added by assemblySceneContent using the SceneView scope as view;
            // this composable only prepares the data and materials that it consumes.
            assemblySceneContent(
                view = this,
                arrowMaterial = cyan,
                project = project,
                contextLayers = contextLayers,
                currentLayerContext = currentLayerContext,
                connectedSupportSolids = connectedSupportSolids,
                separationPercent = separationPercent,
                selectedSolid = selectedSolid,
                animatedSolid = animatedSolid,
                selectedArrowPath = selectedArrowPath,
                arrowRadius = arrowRadius,
                contextA = contextA,
                contextB = contextB,
                contextCurrentLayer = contextCurrentLayer,
                green = green,
                orange = orange
            )
        }
    }
}

/*
 * A legend item draws a coloured bullet beside a one-line label.
 */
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
 * One line naming the colours of the scene: the piece being placed, its supports, the pieces
 * already assembled and the placement arrow.
 */
@Composable
private fun AssemblyLegendCompact() {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        AssemblyLegendItem(color = AssemblyOrange, label = "Pieza")
        AssemblyLegendItem(color = AssemblyGreen, label = "Soporte")
        AssemblyLegendItem(color = AssemblyContextA, label = "Montado")
        AssemblyLegendItem(color = AssemblyCyan, label = "Dirección")
    }
}

/*
 * Shows one assembly step as a card. The card holds the piece header and step counter, a layer,
 * sheet and support summary, connectors, instructions and project warnings. In Z-stacked contour
 * mode it also shows a legend and a placement guide that turns a percentage into centimetres. The
 * caller owns the step index and placement percent and gets changes through callbacks. The only
 * local state is the quick-jump slider's thumb position, which is reported through onStepChange
 * when a drag ends. The previous and next buttons are disabled at the ends, and the sheet button
 * appears only when the piece has a sheet index.
 */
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
                val maxOffsetCm = piece.placementOffset(project).lengthCm()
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

/*
 * Turns 2D layer polygons into renderable 3D solids. toSceneSolid triangulates each part's rings
 * with earcut and emits a bottom and top cap, plus side walls built from those same cap vertices,
 * into one flat mesh. Points pass through the layer transform, the placement offset and
 * sourceToScene. toFilamentGeometry converts that mesh for Filament, using computeVertexNormals to
 * derive smooth per-vertex normals. Vertices are packed as x,y,z float triples, and indices count
 * vertices rather than floats.
 */
// Geometry helpers for the assembly viewer: filament geometry, vertex normals, and extruded
// scene solids built from layer polygons.
private fun AssemblySolidMesh.toFilamentGeometry(
    engine: Engine
): Geometry {
    // Integer division drops any trailing partial triple, so a buffer of 10 floats yields 3
    // vertices.
    val vertexCount = vertices.size / 3
    val normals = computeVertexNormals()
    // This local shadows the mesh property, so the raw floats are read through this.vertices;
    // every vertex gets a zero UV.
    val vertices = ArrayList<Geometry.Vertex>(vertexCount)
    for (i in 0 until vertexCount) {
        val vi = i * 3
        vertices += Geometry.Vertex(
            Float3(this.vertices[vi], this.vertices[vi + 1], this.vertices[vi + 2]),
            Float3(normals[vi], normals[vi + 1], normals[vi + 2]),
            Float2(0f, 0f)
        )
    }
    return Geometry.Builder()
        .vertices(vertices)
        .indices(indices.toList())
        .build(engine)
}

/**
 * Sums the unit face normal of every valid triangle into its three vertices, then renormalises
 * each sum, giving area-independent smooth shading.
 */
private fun AssemblySolidMesh.computeVertexNormals(): FloatArray {
    val normals = FloatArray(vertices.size)
    for (tri in indices.indices step 3) {
        // A trailing incomplete triangle is ignored, so 7 indices give two triangles and the
        // seventh index is unused.
        if (tri + 2 >= indices.size) break

        val i0 = indices[tri]
        val i1 = indices[tri + 1]
        val i2 = indices[tri + 2]

        // Robust bounds check: ensure indices are within vertex buffer
        if (i0 < 0 || i1 < 0 || i2 < 0) continue
        // Triangles that point past the vertex buffer are skipped rather than throwing.
        if (i0 * 3 + 2 >= vertices.size) continue
        if (i1 * 3 + 2 >= vertices.size) continue
        if (i2 * 3 + 2 >= vertices.size) continue

        val v0x = vertices[i0 * 3]
        val v0y = vertices[i0 * 3 + 1]
        val v0z = vertices[i0 * 3 + 2]
        val v1x = vertices[i1 * 3]
        val v1y = vertices[i1 * 3 + 1]
        val v1z = vertices[i1 * 3 + 2]
        val v2x = vertices[i2 * 3]
        val v2y = vertices[i2 * 3 + 1]
        val v2z = vertices[i2 * 3 + 2]

        val ux = v1x - v0x
        val uy = v1y - v0y
        val uz = v1z - v0z
        val vx = v2x - v0x
        val vy = v2y - v0y
        val vz = v2z - v0z
        // The cross product u×v follows the i0,i1,i2 winding, so the winding chosen in
        // toSceneSolid decides which side the normal faces.
        var nx = uy * vz - uz * vy
        var ny = uz * vx - ux * vz
        var nz = ux * vy - uy * vx
        val len = sqrt(nx * nx + ny * ny + nz * nz)
        // Degenerate triangles with collinear or repeated points have a near-zero normal and
        // contribute nothing.
        if (len <= 1.0e-8f) continue
        nx /= len
        ny /= len
        nz /= len

        // Cap and wall triangles share the same vertices, so normals along a cap edge blend both
        // faces.
        for (idx in intArrayOf(i0, i1, i2)) {
            normals[idx * 3] += nx
            normals[idx * 3 + 1] += ny
            normals[idx * 3 + 2] += nz
        }
    }

    val vertexCount = vertices.size / 3
    for (i in 0 until vertexCount) {
        val idx = i * 3
        val nx = normals[idx]
        val ny = normals[idx + 1]
        val nz = normals[idx + 2]
        val len = sqrt(nx * nx + ny * ny + nz * nz)
        // A vertex with no usable face, or whose face normals cancel out, falls back to +Y.
        if (len > 1.0e-8f) {
            normals[idx] = nx / len
            normals[idx + 1] = ny / len
            normals[idx + 2] = nz / len
        } else {
            normals[idx] = 0f
            normals[idx + 1] = 1f
            normals[idx + 2] = 0f
        }
    }
    return normals
}

/**
 * Returns null when there is no input or no part produces any triangle.
 */
private fun List<PolygonCm>.toSceneSolid(
    layer: AssemblyLayer?,
    fallbackCenterZCm: Double,
    thicknessCm: Double,
    center: Vec3Cm,
    maxPointsPerRing: Int,
    worldOffsetCm: PlacementOffsetCm = PlacementOffsetCm.Zero,
    scale2d: Double = 1.0
): AssemblySolidMesh? {
    if (isEmpty()) return null
    // Clamps the thickness to at least 0.01 cm so the two caps never coincide.
    val safeThickness = maxOf(0.01, thicknessCm)

    val vertices = ArrayList<Float>()
    val indices = ArrayList<Int>()

    // Without a layer or a 3D transform, the orientation is treated as positive; a negative sign
    // flips every winding below.
    val orientation = layer?.to3d?.orientationSign() ?: 1.0
    // The caps sit at ±0.48 of the thickness, so 2 cm gives caps at -0.96 and +0.96 local Z.
    val halfThickness = safeThickness * 0.48

    for (polygon in this) {
        if (polygon.rings.isEmpty()) continue

        // Compute per-PART centroid (not per-layer) for 2D scaling.
        val partCentroid = polygon.rings.firstOrNull()?.let { outer ->
            outer.centroidApprox() ?: PointCm(0.0, 0.0)
        } ?: PointCm(0.0, 0.0)

        val rings = ArrayList<List<PointCm>>()
        for (ring in polygon.rings) {
            // Prepare ring for earcut: remove duplicate closing point.
            val closed = if (ring.size > 2 && ring.first().almostEquals(ring.last())) {
                ring.dropLast(1)
            } else {
                ring
            }
            // A ring needs three distinct points once its closing duplicate is removed.
            if (closed.size < 3) continue
            val sampled = closed.sampleForAssembly(maxPointsPerRing)
            if (sampled.size >= 3) {
                // Apply 2D scaling around part centroid.
                val scaled = sampled.map {
                    // Example: with the centroid at (10,0), the point (14,0) and scale2d 0.5, the
                    // scaled point is (12,0).
                    PointCm(
                        x = partCentroid.x + (it.x - partCentroid.x) * scale2d,
                        y = partCentroid.y + (it.y - partCentroid.y) * scale2d
                    )
                }
                rings.add(scaled)
            }
        }
        if (rings.isEmpty() || rings.first().size < 3) continue

        // Flatten all rings into earcut format: [x0,y0,x1,y1,...] with holePositions.
        val combinedPoints = ArrayList<PointCm>()
        val holePositions = ArrayList<Int>()
        for ((i, ring) in rings.withIndex()) {
            // Hole starts are point indices, so an outer ring of 4 points followed by a 3-point
            // hole gives [4].
            if (i > 0) holePositions.add(combinedPoints.size)
            combinedPoints.addAll(ring)
        }
        if (combinedPoints.size < 3) continue

        val earcutVertices = DoubleArray(combinedPoints.size * 2)
        for ((i, p) in combinedPoints.withIndex()) {
            earcutVertices[i * 2] = p.x
            earcutVertices[i * 2 + 1] = p.y
        }

        val triangles = try {
            // Null holes are passed when only one ring exists; the returned indices refer to
            // combinedPoints.
            Earcut.earcut(earcutVertices, holePositions.toIntArray().takeIf { it.isNotEmpty() }, 2)
        } catch (e: Throwable) {
            // Any triangulation failure yields no triangles, so the part is skipped.
            emptyList()
        }
        if (triangles.size < 3) continue

        // The bottom cap starts at sideBase, and the top cap follows at sideBase +
        // combinedPoints.size.
        val sideBase = vertices.size / 3

        // Emit bottom (Z-) and top (Z+) cap vertices using merged points.
        for (cm in combinedPoints) {
            // Local points are mapped to world coordinates, offset, then converted to scene space
            // relative to center.
            val world = layer.localToWorld(cm.x, cm.y, -halfThickness, fallbackCenterZCm) + worldOffsetCm
            val s = sourceToScene(world.x, world.y, world.z, center)
            vertices += s.x; vertices += s.y; vertices += s.z
        }
        val topBase = vertices.size / 3
        for (cm in combinedPoints) {
            val world = layer.localToWorld(cm.x, cm.y, halfThickness, fallbackCenterZCm) + worldOffsetCm
            val s = sourceToScene(world.x, world.y, world.z, center)
            vertices += s.x; vertices += s.y; vertices += s.z
        }

        // Emit earcut-generated cap indices.
        for (tri in triangles.indices step 3) {
            val i0 = triangles[tri]
            val i1 = triangles[tri + 1]
            val i2 = triangles[tri + 2]
            // The top cap keeps earcut's order while the bottom reverses it so the two caps face
            // opposite ways; negative orientation swaps both.
            if (orientation >= 0.0) {
                indices += (i0 + topBase)
                indices += (i1 + topBase)
                indices += (i2 + topBase)
                indices += (i0 + sideBase)
                indices += (i2 + sideBase)
                indices += (i1 + sideBase)
            } else {
                indices += (i0 + topBase)
                indices += (i2 + topBase)
                indices += (i1 + topBase)
                indices += (i0 + sideBase)
                indices += (i1 + sideBase)
                indices += (i2 + sideBase)
            }
        }

        // Skirt: each ring's outer wall. Ring offsets in merged combinedPoints.
        val ringOffsets = IntArray(rings.size)
        // These prefix sums match holePositions, with 0 for the first ring.
        var acc = 0
        for (i in rings.indices) {
            ringOffsets[i] = acc
            acc += rings[i].size
        }

        for ((ringIdx, closedLoop) in rings.withIndex()) {
            val ringStart = ringOffsets[ringIdx]
            val ringLen = closedLoop.size

            val ringArea = closedLoop.signedArea2d()
            // A ring counts as outer-like when the outer ring is counter-clockwise (positive area)
            // or a hole is clockwise.
            val outerLike = if (ringIdx == 0) ringArea > 0.0 else ringArea < 0.0

            // Per-ring side winding (orientation fix per hole).
            var invertWinding = outerLike
            if (orientation < 0.0) invertWinding = !invertWinding

            for (i in 0 until ringLen) {
                val p0 = ringStart + i
                // The modulo closes the loop, so with ringLen 4 the last edge joins point 3 back
                // to point 0.
                val p1 = ringStart + (i + 1) % ringLen
                val t0 = sideBase + p0
                val t1 = sideBase + p1
                // Adding combinedPoints.size selects the top-cap copy of the point, so t* are
                // bottom vertices and b* are top vertices.
                val b0 = sideBase + p0 + combinedPoints.size
                val b1 = sideBase + p1 + combinedPoints.size
                if (invertWinding) {
                    indices += t0; indices += t1; indices += b1
                    indices += t0; indices += b1; indices += b0
                } else {
                    indices += t0; indices += b1; indices += t1
                    indices += t0; indices += b0; indices += b1
                }
            }
        }
    }

    if (indices.isEmpty()) return null
    return AssemblySolidMesh(vertices = vertices.toFloatArray(), indices = indices.toIntArray())
}

/**
 * Uses the layer's 3D transform when present; otherwise the point stays flat at the layer's zCm,
 * or at fallbackCenterZCm if there is no layer, shifted by the local Z.
 */
private fun AssemblyLayer?.localToWorld(
    xCm: Double,
    yCm: Double,
    localZCm: Double,
    fallbackCenterZCm: Double
): Vec3Cm {
    val to3d = this?.to3d
    if (to3d != null) {
        return to3d.transform(xCm, yCm, localZCm)
    }
    val baseZ = this?.zCm ?: fallbackCenterZCm
    return Vec3Cm(x = xCm, y = yCm, z = baseZ + localZCm)
}

/**
 * Adds the placement offset component-wise.
 */
private operator fun Vec3Cm.plus(other: PlacementOffsetCm): Vec3Cm {
    return Vec3Cm(
        x = x + other.x,
        y = y + other.y,
        z = z + other.z
    )
}

/**
 * Shoelace formula: positive for counter-clockwise rings, so the unit square
 * (0,0),(1,0),(1,1),(0,1) gives 1.0; fewer than three points give 0.
 */
private fun List<PointCm>.signedArea2d(): Double {
    if (size < 3) return 0.0
    var area = 0.0
    var i = 0
    while (i < size) {
        val p0 = this[i]
        val p1 = this[(i + 1) % size]
        area += (p0.x * p1.y) - (p1.x * p0.y)
        i += 1
    }
    return area * 0.5
}

/*
 * Builds the geometry an assembly viewer needs for each piece. It computes how far to pull a piece
 * out of the assembled model, using the piece's outline bounds and the project's layer stack. It
 * also thins point lists by even stepping, averages outline vertices, and converts source
 * coordinates to scene coordinates. almostEquals lets both the offset and centroid code recognise
 * a ring whose last vertex repeats its first.
 */
// Offset that moves a piece out of the assembled model, away from its centre and upwards,
// capped relative to the size of the piece and of the model.
private fun AssemblyPiece.placementOffset(project: AssemblyProject): PlacementOffsetCm {
    val ring = geometry?.rings?.firstOrNull().orEmpty()
    val ringNoClosing = if (ring.size > 2 && ring.first().almostEquals(ring.last())) ring.dropLast(1) else ring
    // With no outline, both min and max fall back to positionCm, so the span is 0 and is then
    // clamped to 1.0.
    val pieceSpanX = max((ringNoClosing.maxOfOrNull { it.x } ?: positionCm.x) - (ringNoClosing.minOfOrNull { it.x } ?: positionCm.x), 1.0)
    val pieceSpanY = max((ringNoClosing.maxOfOrNull { it.y } ?: positionCm.y) - (ringNoClosing.minOfOrNull { it.y } ?: positionCm.y), 1.0)
    val pieceFootprint = max(pieceSpanX, max(pieceSpanY, max(thicknessCm, 1.0)))

    // Each layer reaches 0.48 of its thickness below its zCm. With no layers, the bottom falls
    // back to the centre minus half the maximum dimension, since metres times 50 is half the size
    // in centimetres.
    val modelBottom = project.layers.minOfOrNull { it.zCm - it.thicknessCm * 0.48 } ?: (project.centerCm.z - project.maxDimensionMeters * 50.0)
    val modelTop = project.layers.maxOfOrNull { it.zCm + it.thicknessCm * 0.48 } ?: (project.centerCm.z + project.maxDimensionMeters * 50.0)
    val modelHeight = max(modelTop - modelBottom, max(thicknessCm, 1.0))
    val modelFootprint = max(project.maxDimensionMeters * 100.0, modelHeight)
    // This ratio is 0 at the model bottom and 1 at the top. For example, bottom 0, height 40 and z
    // 10 give 0.25.
    val verticalRatio = ((positionCm.z - modelBottom) / modelHeight).coerceIn(0.0, 1.0)

    val dx = positionCm.x - project.centerCm.x
    val dy = positionCm.y - project.centerCm.y
    val distance = sqrt(dx * dx + dy * dy)
    // A piece sitting on the centre gets the fixed direction (1, -0.18), so the division below
    // never uses a zero length.
    val directionX = if (distance < 1e-6) 1.0 else dx
    val directionY = if (distance < 1e-6) -0.18 else dy
    val directionLength = sqrt(directionX * directionX + directionY * directionY)
    val unitX = directionX / directionLength
    val unitY = directionY / directionLength

    // The model term shrinks with height. A 200 cm footprint gives 32 at the bottom and 24 at the
    // top.
    val clearance = max(
        max(pieceFootprint * 1.1, thicknessCm * 3.5),
        modelFootprint * (0.16 - verticalRatio * 0.04),
    )
    val radius = max(
        pieceFootprint * (0.18 + verticalRatio * 0.3),
        modelFootprint * (0.015 + verticalRatio * 0.05),
    )
    var offsetX = unitX * radius
    var offsetY = unitY * radius

    val verticalLift = max(thicknessCm * 1.2, pieceFootprint * 0.12)
    var offsetZ = max(clearance, thicknessCm * 0.48 + verticalLift)

    val maxVisualOffset = min(
        max(max(pieceFootprint * 1.45, modelFootprint * 0.22), thicknessCm * 5.0),
        modelFootprint * 0.4,
    )
    val actualDistance = sqrt(offsetX * offsetX + offsetY * offsetY + offsetZ * offsetZ)
    // The whole vector is scaled down to the cap, but Z keeps its minimum lift, so the final
    // length can still exceed maxVisualOffset.
    if (actualDistance > maxVisualOffset && actualDistance > 1e-8) {
        val scale = maxVisualOffset / actualDistance
        offsetX *= scale
        offsetY *= scale
        offsetZ = max(offsetZ * scale, thicknessCm * 0.48 + verticalLift)
    }
    return PlacementOffsetCm(offsetX, offsetY, offsetZ)
}

private fun List<PointCm>.sampleForAssembly(maxPoints: Int): List<PointCm> {
    if (size <= maxPoints || maxPoints < 3) return this
    // With 10 points and maxPoints 4, the step is 2.5, so indices 0, 2, 5 and 7 are kept.
    val step = size.toDouble() / maxPoints.toDouble()
    val sampled = ArrayList<PointCm>(maxPoints)
    var cursor = 0.0
    repeat(maxPoints) {
        sampled.add(this[floor(cursor).toInt().coerceIn(0, lastIndex)])
        cursor += step
    }
    return sampled
}

private fun PointCm.almostEquals(other: PointCm): Boolean =
    abs(x - other.x) < 1e-7 && abs(y - other.y) < 1e-7

private fun List<PointCm>.centroidApprox(): PointCm? {
    if (isEmpty()) return null
    // This is the plain mean of the vertices, not the area centroid, and a repeated closing vertex
    // is excluded so it is not counted twice.
    val sourcePoints = if (size > 2 && first().almostEquals(last())) {
        dropLast(1)
    } else {
        this
    }
    if (sourcePoints.isEmpty()) return null
    return PointCm(
        x = sourcePoints.sumOf { it.x } / sourcePoints.size.toDouble(),
        y = sourcePoints.sumOf { it.y } / sourcePoints.size.toDouble(),
    )
}

// Source centimetres (Z up) relative to the centre, to scene metres (Y up).
private fun sourceToScene(xCm: Double, yCm: Double, zCm: Double, center: Vec3Cm): Float3 =
    Float3(
        ((xCm - center.x) / 100.0).toFloat(),
        ((zCm - center.z) / 100.0).toFloat(),
        (-(yCm - center.y) / 100.0).toFloat(),
    )

/*
 * Adds the assembly solids to the scene: lower layers in alternating context shades, pieces already
 * on the current layer, connected supports in green, the piece being placed in orange and, while it
 * is separated, a thin bar in the arrow material from its separated position to its placed one.
 * Each mesh gets its own Filament geometry, freed when the mesh leaves composition.
 */
/**
 * The orange piece is animatedSolid while separationPercent is above 0 and it exists, otherwise
 * selectedSolid; the arrow is drawn only while separationPercent is above 0 and the path has two
 * points.
 */
@Composable
private fun assemblySceneContent(
    view: SceneScope,
    arrowMaterial: MaterialInstance,
    project: AssemblyProject,
    contextLayers: List<Pair<Int, AssemblySolidMesh>>,
    currentLayerContext: List<AssemblySolidMesh>,
    connectedSupportSolids: List<AssemblySolidMesh>,
    separationPercent: Float,
    selectedSolid: AssemblySolidMesh?,
    animatedSolid: AssemblySolidMesh?,
    selectedArrowPath: List<Float3>,
    arrowRadius: Float,
    contextA: MaterialInstance,
    contextB: MaterialInstance,
    contextCurrentLayer: MaterialInstance,
    green: MaterialInstance,
    orange: MaterialInstance
) {
    for ((layerIndex, mesh) in contextLayers) {
        key(mesh) { AssemblyMeshNode(view, mesh, if (layerIndex % 2 == 0) contextA else contextB) }
    }
    for (mesh in currentLayerContext) {
        key(mesh) { AssemblyMeshNode(view, mesh, contextCurrentLayer) }
    }
    for (mesh in connectedSupportSolids) {
        key(mesh) { AssemblyMeshNode(view, mesh, green) }
    }
    val separated = separationPercent > 0f
    val placing = if (separated && animatedSolid != null) animatedSolid else selectedSolid
    placing?.let { AssemblyMeshNode(view, it, orange) }
    val arrow = remember(selectedArrowPath, arrowRadius) {
        if (selectedArrowPath.size == 2) {
            arrowBarMesh(selectedArrowPath[0], selectedArrowPath[1], arrowRadius)
        } else {
            null
        }
    }
    if (separated && arrow != null) AssemblyMeshNode(view, arrow, arrowMaterial)
}

/** One mesh in the scene; its geometry is rebuilt when the mesh or engine changes and freed on leave. */
@Composable
private fun AssemblyMeshNode(view: SceneScope, mesh: AssemblySolidMesh, material: MaterialInstance) {
    val geometry = remember(mesh, view.engine) { mesh.toFilamentGeometry(view.engine) }
    DisposableEffect(geometry) { AssemblyMeshNodeOnDispose(this, view, geometry) }
    view.MeshNode(geometry = geometry, materialInstance = material)
}

/**
 * A square-section bar of the given half-width from start to end: four corners around each end
 * (8 vertices), two triangles per side and per end cap (12 triangles), wound to face outward.
 * Null when the two points coincide.
 */
private fun arrowBarMesh(start: Float3, end: Float3, halfWidth: Float): AssemblySolidMesh? {
    val dx = end.x - start.x
    val dy = end.y - start.y
    val dz = end.z - start.z
    val length = sqrt(dx * dx + dy * dy + dz * dz)
    if (length <= 1.0e-6f) return null
    // u = dir × helper, v = dir × u, with helper = +Y unless the bar is nearly vertical, then +X.
    val (hx, hy) = if (abs(dy / length) < 0.9f) 0f to 1f else 1f to 0f
    var ux = -dz * hy
    var uy = dz * hx
    var uz = dx * hy - dy * hx
    val uLength = sqrt(ux * ux + uy * uy + uz * uz)
    ux = ux / uLength * halfWidth
    uy = uy / uLength * halfWidth
    uz = uz / uLength * halfWidth
    val vx = (dy * uz - dz * uy) / length
    val vy = (dz * ux - dx * uz) / length
    val vz = (dx * uy - dy * ux) / length
    val vertices = FloatArray(24)
    // Corners go (+u+v), (-u+v), (-u-v), (+u-v): counter-clockwise seen from the end point.
    val signs = floatArrayOf(1f, 1f, -1f, 1f, -1f, -1f, 1f, -1f)
    for ((endIndex, point) in listOf(start, end).withIndex()) {
        for (corner in 0 until 4) {
            val su = signs[corner * 2]
            val sv = signs[corner * 2 + 1]
            val at = (endIndex * 4 + corner) * 3
            vertices[at] = point.x + su * ux + sv * vx
            vertices[at + 1] = point.y + su * uy + sv * vy
            vertices[at + 2] = point.z + su * uz + sv * vz
        }
    }
    val indices = ArrayList<Int>(36)
    for (i in 0 until 4) {
        val j = (i + 1) % 4
        indices += listOf(i, j, j + 4, i, j + 4, i + 4)
    }
    indices += listOf(0, 2, 1, 0, 3, 2, 4, 5, 6, 4, 6, 7)
    return AssemblySolidMesh(vertices = vertices, indices = indices.toIntArray())
}
