/*
 * Holds the outcome of a PDF export: a page count, or an error title and detail.
 */
package com.obtano.viewer.pdf

internal sealed interface SheetPdfExportResult {
    data class Success(val pageCount: Int) : SheetPdfExportResult
    data class Error(val title: String, val detail: String) : SheetPdfExportResult
}
