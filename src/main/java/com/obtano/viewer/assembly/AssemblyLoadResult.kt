/*
 * Reports an assembly load as either a loaded project or a titled error with detail text.
 */
package com.obtano.viewer.assembly

sealed interface AssemblyLoadResult {
    data class Success(val project: AssemblyProject) : AssemblyLoadResult
    data class Error(val title: String, val detail: String) : AssemblyLoadResult
}
