/*
 * Outcome of opening a project: a parsed summary, or an error title with detail.
 */
package com.obtano.viewer.gvas

sealed interface GvasOpenResult {
    data class Success(val summary: GvasProjectSummary) : GvasOpenResult
    data class Error(val title: String, val detail: String) : GvasOpenResult
}
