/*
 * Stand-in for dev.romainguy.kotlin.math (kotlin-math), not the real library: plain vector value
 * types holding their components, with no vector arithmetic.
 */
package dev.romainguy.kotlin.math

data class Float2(val x: Float, val y: Float)

data class Float3(val x: Float = 0f, val y: Float = 0f, val z: Float = 0f)
