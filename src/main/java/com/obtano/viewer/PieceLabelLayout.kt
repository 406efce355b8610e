/*
 * Groups a label's text, anchor point and text size in centimetres.
 */
package com.obtano.viewer

import com.obtano.viewer.gvas.PointCm

private data class PieceLabelLayout(
    val text: String,
    val anchor: PointCm,
    val textSizeCm: Float
)
