/*
 * Acts as a Compose disposable-effect result that frees a geometry's vertex and index buffers
 * through the scene's engine when the effect leaves composition or restarts.
 */
package com.obtano.viewer.assembly

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

import io.github.sceneview.SceneScope
import io.github.sceneview.geometries.Geometry

class AssemblyMeshNodeOnDispose(
    val disposableEffectScope: DisposableEffectScope,
    val sceneScope: SceneScope,
    val geometry: Geometry
) : DisposableEffectResult {
    /**
     * Any exception from the engine is discarded here and never rethrown to the caller.
     */
    override fun dispose() {
        with(sceneScope) {
            // Each buffer is released on its own so a failure on one doesn't skip the other.
            runCatching { engine.destroyVertexBuffer(geometry.vertexBuffer) }
            runCatching { engine.destroyIndexBuffer(geometry.indexBuffer) }
        }
    }
}
