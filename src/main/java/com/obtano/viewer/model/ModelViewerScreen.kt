/*
 * Shows an assembly project's viewer mesh in a native 3D scene that the user can orbit, with a top
 * bar and an info card drawn over it. One engine is remembered first and shared by both loaders
 * and by the SceneView. The model instance is loaded from the project's mesh file, and the
 * camera's starting position is derived from the project's largest dimension. The model node is
 * added to the scene only after the instance exists, while the overlays are built from the
 * project's name and triangle count.
 */
package com.obtano.viewer.model

import android.net.Uri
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.ViewInAr
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obtano.viewer.assembly.AssemblyProject
import com.obtano.viewer.ui.GoblinAboutMenu
import com.obtano.viewer.ui.GoblinStatusPill
import com.obtano.viewer.ui.GoblinTokens
import dev.romainguy.kotlin.math.Float3
import io.github.sceneview.SceneView
import io.github.sceneview.rememberCameraManipulator
import io.github.sceneview.rememberEngine
import io.github.sceneview.rememberMaterialLoader
import io.github.sceneview.rememberModelInstance
import io.github.sceneview.rememberModelLoader

/**
 * Visor GLB nativo de Sceneview. No usa WebView.
 */
@Composable
fun ModelViewerScreen(
    project: AssemblyProject,
    onBack: () -> Unit,
) {
    // The engine must exist before the loaders and the SceneView, because all of them are handed
    // this same instance.
    val engine = rememberEngine()
    val modelLoader = rememberModelLoader(engine)
    val materialLoader = rememberMaterialLoader(engine)
    val modelUri = Uri.fromFile(project.viewerMeshFile).toString()
    // The result is nullable, so the scene block below checks it and adds no model while it is
    // null.
    val modelInstance = rememberModelInstance(modelLoader, modelUri)

    // The camera is placed farther back for larger models, at 2.65 times the largest dimension.
    // For example, 0.4 m gives a distance of 1.06 m and a home height of 0.06 m.
    val cameraDistance = project.maxDimensionMeters * 2.65f
    val cameraManipulator = rememberCameraManipulator(
        orbitHomePosition = Float3(0f, project.maxDimensionMeters * 0.15f, cameraDistance),
        targetPosition = Float3(0f, 0f, 0f),
    )

    // Box draws its children in order, so the Row and the Card declared after SceneView appear on
    // top of the 3D view.
    Box(Modifier.fillMaxSize().background(GoblinTokens.InkDeep)) {
        SceneView(
            modifier = Modifier.fillMaxSize(),
            engine = engine,
            modelLoader = modelLoader,
            materialLoader = materialLoader,
            cameraManipulator = cameraManipulator,
            isShadowEnabled = true,
            isTouchable = true,
            shadowIntensity = 0.2f,
        ) {
            // scaleToUnits has a floor of 0.25, so a model of 0.1 m is scaled as if it were 0.25
            // m, while the camera distance still uses 0.1. The node is also turned -90 degrees
            // about X and is set both to cast and to receive shadows.
            modelInstance?.let { model ->
                ModelNode(
                    modelInstance = model,
                    scaleToUnits = project.maxDimensionMeters.coerceAtLeast(0.25f),
                    centerOrigin = Float3(0f, 0f, 0f),
                    rotation = Float3(-90f, 0f, 0f),
                    onModelNode = {
                        isShadowCaster = true
                        isShadowReceiver = true
                    },
                )
            }
        }

        // The bar sits below the status bar, and its semi-opaque background keeps the text
        // readable over the scene.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.TopCenter)
                .statusBarsPadding()
                .padding(top = 8.dp)
                .background(GoblinTokens.InkDeep.copy(alpha = 0.90f))
                .padding(horizontal = 8.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Volver") }
            Icon(Icons.Rounded.ViewInAr, contentDescription = null, tint = GoblinTokens.Cyan)
            Column(Modifier.weight(1f)) {
                Text("Visor 3D", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                Text(project.projectName, color = GoblinTokens.TextSecondary, style = MaterialTheme.typography.bodySmall)
            }
            // The triangle count is shown divided by 1000; for example, 12000 becomes "12k tris".
            // If the project has no count, the pill shows "GLB".
            GoblinStatusPill(text = project.viewerTriangleCount?.let { "${it / 1000}k tris" } ?: "GLB", color = GoblinTokens.Cyan)
            GoblinAboutMenu()
        }

        // navigationBarsPadding keeps the card above the system navigation bar at the bottom.
        Card(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .fillMaxWidth()
                .padding(12.dp),
            shape = RoundedCornerShape(18.dp),
            colors = CardDefaults.cardColors(containerColor = GoblinTokens.Surface.copy(alpha = 0.94f)),
        ) {
            Column(Modifier.fillMaxWidth().padding(14.dp)) {
                // These texts are fixed strings; nothing in this screen checks which tool produced
                // the mesh.
                Text("Sceneview nativo + Filament. Luz, sombra suave y orbita 3D.", fontWeight = FontWeight.Bold)
                Text(
                    "Este visor usa el MESH FINAL COMPRIMIDO cuando el proyecto fue generado por Model Fast: " +
                        "lo que ves aqui es el mismo GLB Draco que se comparte al exportar.",
                    color = GoblinTokens.TextSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
