/*
 * Renders the 3D assembly view for one selected piece. It turns the project's layer polygons and
 * the already-placed pieces into scene solids, builds a separated copy of the selected piece that
 * slides back toward its placed position as separationPercent falls, and hands everything to
 * assemblySceneContent inside a SceneView. Every derived mesh, offset and path is cached with
 * remember and rebuilt only when its listed keys change. Solids are built only in
 * Z_STACKED_CONTOURS overlay mode; in any other mode the context lists are empty and the selected
 * and animated solids are null, while the arrow path is still computed.
 */
package com.obtano.viewer.assembly

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import dev.romainguy.kotlin.math.Float3
import io.github.sceneview.SceneView
import io.github.sceneview.rememberCameraManipulator
import io.github.sceneview.rememberEngine
import io.github.sceneview.rememberMaterialLoader
import io.github.sceneview.rememberModelLoader
import kotlin.math.max

/**
 * Base colours for the materials built in AssemblyScene: the three context shades tint lower
 * layers and already-placed pieces, orange and green are passed to the scene content, and cyan
 * becomes the arrow material.
 */
private val AssemblyOrange = Color(0xFFFF8A22)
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
        selectedPiece?.placementOffsetForPcParity(project)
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
