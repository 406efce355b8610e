/*
 * Stand-in for io.github.sceneview (SceneView for Compose), not the real renderer. SceneView lays
 * out an empty Box and runs its content in a SceneScope, whose nodes are only remembered objects;
 * the rendering flags are accepted and ignored, and nothing 3D is drawn. The one piece of real
 * work is rememberModelInstance, which reads the header of the file named by a file:// URI and
 * gives an instance only for a binary glTF 2.0 (.glb) file.
 */
package io.github.sceneview

import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.google.android.filament.Engine
import com.google.android.filament.MaterialInstance
import dev.romainguy.kotlin.math.Float3
import io.github.sceneview.geometries.Geometry
import java.io.DataInputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

class ModelLoader(val engine: Engine)

class MaterialLoader(val engine: Engine) {
    fun createColorInstance(
        color: Color,
        metallic: Float,
        roughness: Float,
        reflectance: Float,
    ): MaterialInstance = MaterialInstance(color)

    fun createUnlitColorInstance(color: Color): MaterialInstance = MaterialInstance(color)
}

class CameraManipulator(val orbitHomePosition: Float3, val targetPosition: Float3)

/** A loaded binary glTF model, known only by its file path. */
class ModelInstance(val path: String)

class ModelNode(val modelInstance: ModelInstance) {
    var shadowCaster = false
    var shadowReceiver = false

    /** Same flag as [shadowCaster], under the name newer SceneView versions use. */
    var isShadowCaster: Boolean
        get() = shadowCaster
        // Renamed on the JVM: Kotlin gives both properties the setter name setShadowCaster.
        @JvmName("setIsShadowCaster")
        set(value) {
            shadowCaster = value
        }

    /** Same flag as [shadowReceiver], under the name newer SceneView versions use. */
    var isShadowReceiver: Boolean
        get() = shadowReceiver
        // Renamed on the JVM: Kotlin gives both properties the setter name setShadowReceiver.
        @JvmName("setIsShadowReceiver")
        set(value) {
            shadowReceiver = value
        }
}

class SceneScope(val engine: Engine) {
    /** Remembers one node per model instance and runs both setup blocks on it once. */
    @Composable
    fun ModelNode(
        modelInstance: ModelInstance,
        scaleToUnits: Float,
        centerOrigin: Float3,
        rotation: Float3,
        apply: ModelNode.() -> Unit = {},
        onModelNode: ModelNode.() -> Unit = {},
    ) {
        remember(modelInstance) {
            // Qualified so it names the node class, not this composable.
            io.github.sceneview.ModelNode(modelInstance).also { node ->
                apply(node)
                onModelNode(node)
            }
        }
    }

    /** Adds nothing: without a renderer a mesh node has nothing to hold beyond its arguments. */
    @Composable
    fun MeshNode(geometry: Geometry, materialInstance: MaterialInstance) {
    }
}

@Composable
fun SceneView(
    modifier: Modifier = Modifier,
    engine: Engine,
    modelLoader: ModelLoader,
    materialLoader: MaterialLoader,
    cameraManipulator: CameraManipulator? = null,
    shadowsEnabled: Boolean = false,
    postProcessingEnabled: Boolean = true,
    ambientIntensity: Float = 1f,
    isShadowEnabled: Boolean = false,
    isShadowingEnabled: Boolean = false,
    isPostProcessingEnabled: Boolean = true,
    isTouchable: Boolean = true,
    shadowIntensity: Float = 1f,
    cameraNear: Float = 0.01f,
    content: @Composable SceneScope.() -> Unit = {},
) {
    val scope = remember(engine) { SceneScope(engine) }
    Box(modifier) {
        scope.content()
    }
}

@Composable
fun rememberEngine(): Engine = remember { Engine() }

@Composable
fun rememberModelLoader(engine: Engine): ModelLoader = remember(engine) { ModelLoader(engine) }

@Composable
fun rememberMaterialLoader(engine: Engine): MaterialLoader = remember(engine) { MaterialLoader(engine) }

@Composable
fun rememberCameraManipulator(orbitHomePosition: Float3, targetPosition: Float3): CameraManipulator =
    remember(orbitHomePosition, targetPosition) { CameraManipulator(orbitHomePosition, targetPosition) }

/** Null for a URI without a path, a missing or unreadable file, or a file that is not a .glb v2. */
@Composable
fun rememberModelInstance(modelLoader: ModelLoader, fileUri: String): ModelInstance? =
    remember(modelLoader, fileUri) {
        Uri.parse(fileUri).path?.takeIf { isBinaryGltf2(File(it)) }?.let { ModelInstance(it) }
    }

/** A .glb starts with the magic "glTF" and then the container version as a little-endian uint32. */
private fun isBinaryGltf2(file: File): Boolean {
    val header = ByteArray(8)
    val read = runCatching { DataInputStream(file.inputStream()).use { it.readFully(header) } }
    if (read.isFailure) return false
    return String(header, 0, 4, Charsets.US_ASCII) == "glTF" &&
        ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getInt(4) == 2
}
