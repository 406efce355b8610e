/*
 * Stand-in for com.google.android.filament, not the real renderer: an Engine that hands out and
 * takes back empty vertex and index buffer handles, and a material instance that only keeps its
 * colour. Nothing is uploaded to a GPU and nothing is drawn.
 */
package com.google.android.filament

import androidx.compose.ui.graphics.Color

class Engine {
    fun createVertexBuffer(): VertexBuffer = VertexBuffer()

    fun createIndexBuffer(): IndexBuffer = IndexBuffer()

    fun destroyVertexBuffer(vertexBuffer: VertexBuffer) = Unit

    fun destroyIndexBuffer(indexBuffer: IndexBuffer) = Unit
}

class VertexBuffer

class IndexBuffer

class MaterialInstance(val color: Color)
