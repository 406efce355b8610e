/*
 * Stand-in for com.google.android.filament, not the real renderer: an Engine that hands out empty
 * vertex and index buffer handles and keeps track of which are still alive, and a material instance
 * that only keeps its colour. Nothing is uploaded to a GPU and nothing is drawn.
 */
package com.google.android.filament

import androidx.compose.ui.graphics.Color

class Engine {
    private val liveBuffers = mutableSetOf<Any>()

    /** Buffers created and not yet destroyed; destroying one twice counts once. */
    val liveBufferCount: Int
        get() = liveBuffers.size

    fun createVertexBuffer(): VertexBuffer = VertexBuffer().also { liveBuffers += it }

    fun createIndexBuffer(): IndexBuffer = IndexBuffer().also { liveBuffers += it }

    fun destroyVertexBuffer(vertexBuffer: VertexBuffer) {
        liveBuffers -= vertexBuffer
    }

    fun destroyIndexBuffer(indexBuffer: IndexBuffer) {
        liveBuffers -= indexBuffer
    }
}

class VertexBuffer

class IndexBuffer

class MaterialInstance(val color: Color)
