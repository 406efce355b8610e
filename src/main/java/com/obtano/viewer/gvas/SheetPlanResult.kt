/*
 * Either the parsed plan or a user-facing title and detail.
 */
package com.obtano.viewer.gvas

sealed interface SheetPlanResult {
    data class Success(val plan: SheetPlan) : SheetPlanResult

    data class Error(
        val title: String,
        val detail: String,
    ) : SheetPlanResult
}
