/*
 * Pairs flat vertex floats with an index array, visible only in this file.
 */
package com.obtano.viewer.assembly

private data class AssemblySolidMesh(
    val vertices: FloatArray,
    val indices: IntArray,
)
