/*
 * One numbered step: a piece id, dependency and connector ids, optional instructions.
 */
package com.obtano.viewer.assembly

data class AssemblyStep(
    val step: Int,
    val pieceId: String,
    val dependsOn: List<String>,
    val connectorIds: List<String>,
    val instructions: String?,
)
