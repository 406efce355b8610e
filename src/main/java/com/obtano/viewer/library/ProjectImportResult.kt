/*
 * The result of an import: either the stored library record, or an error title and detail.
 */
package com.obtano.viewer.library

sealed interface ProjectImportResult {
    data class Success(val record: LibraryProject) : ProjectImportResult

    data class Error(val title: String, val detail: String) : ProjectImportResult
}
