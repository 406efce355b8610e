/*
 * Shows a project's mesh as a small 3D thumbnail over a gradient background, or the brand mark
 * image when no usable mesh file exists. The path check is remembered per path value. Only a real
 * file triggers the 3D branch, which remembers an engine, loaders built on it and a model
 * instance, and adds the model to a SceneView once that instance is non-null.
 */
package com.obtano.viewer.library

import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import com.obtano.viewer.R
import com.obtano.viewer.ui.GoblinTokens
import dev.romainguy.kotlin.math.Float3
import io.github.sceneview.SceneView
import io.github.sceneview.rememberEngine
import io.github.sceneview.rememberMaterialLoader
import io.github.sceneview.rememberModelInstance
import io.github.sceneview.rememberModelLoader
import java.io.File

/** Lightweight preview of a project's mesh; shows the brand mark when there is no usable mesh file. */
@Composable
fun ProjectModelThumbnail(
    meshPath: String?,
    modifier: Modifier = Modifier,
) {
    // Keyed on meshPath, so the filesystem check reruns only when the path changes, not on every
    // recomposition.
    val file = remember(meshPath) {
        // A null path, a directory, a missing file or a file of 20 bytes or less all yield null.
        // For example, a 0-byte mesh falls back to the brand mark.
        meshPath?.let { File(it) }?.takeIf { it.isFile && it.length() > 20L }
    }
    Box(
        modifier = modifier.background(
            Brush.linearGradient(
                listOf(GoblinTokens.SurfaceRaised, GoblinTokens.InkDeep),
            ),
        ),
        contentAlignment = Alignment.Center,
    ) {
        if (file == null) {
            Image(
                painter = painterResource(R.drawable.goblin_brand_mark),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        } else {
            // Both loaders are created from this same engine, so the model and materials they
            // produce belong to the scene that SceneView renders with it.
            val engine = rememberEngine()
            val modelLoader = rememberModelLoader(engine)
            val materialLoader = rememberMaterialLoader(engine)
            // The file is passed as a file URI string. The returned instance is nullable and is
            // checked before use below.
            val modelInstance = rememberModelInstance(modelLoader, Uri.fromFile(file).toString())
            SceneView(
                modifier = Modifier.fillMaxSize(),
                engine = engine,
                modelLoader = modelLoader,
                materialLoader = materialLoader,
                shadowsEnabled = true,
                postProcessingEnabled = true,
                ambientIntensity = 0.14f,
            ) {
                // While the instance is null, the scene is empty and only the gradient shows
                // around it.
                modelInstance?.let {
                    // The model is scaled to one unit, centred on the origin and rotated -90
                    // degrees about X. It both casts and receives shadows, which takes effect
                    // because shadowsEnabled is true.
                    ModelNode(
                        modelInstance = it,
                        scaleToUnits = 1.0f,
                        centerOrigin = Float3(0f, 0f, 0f),
                        rotation = Float3(x = -90f),
                        apply = {
                            shadowCaster = true
                            shadowReceiver = true
                        },
                    )
                }
            }
        }
    }
}
