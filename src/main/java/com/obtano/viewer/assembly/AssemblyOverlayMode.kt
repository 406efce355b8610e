/*
 * Chooses between drawing contours stacked by z and showing metadata alone.
 */
package com.obtano.viewer.assembly

enum class AssemblyOverlayMode {
    Z_STACKED_CONTOURS,
    METADATA_ONLY,
}
