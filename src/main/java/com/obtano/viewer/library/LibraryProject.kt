/*
 * Holds the library record for one imported project: the stored file path, counts that may be
 * unknown (null), and resume state that defaults to the dashboard, sheet 1 and step 0.
 */
package com.obtano.viewer.library

import android.net.Uri
import java.io.File

data class LibraryProject(
    val id: String,
    val projectName: String,
    val modelName: String?,
    val storedPath: String,
    val formatVersion: Int,
    val importedAt: Long,
    val lastOpenedAt: Long,
    val sheetPlanCount: Int?,
    val layerCount: Int?,
    val pieceCount: Int?,
    val thicknessCm: Double?,
    val previewMeshPath: String? = null,
    val previewMeshMember: String? = null,
    val lastScreen: String = "dashboard",
    val lastSheet: Int = 1,
    val lastAssemblyStep: Int = 0,
) {
    /**
     * Built again from storedPath on every access as a file-scheme Uri, so it is never cached.
     */
    val uri: Uri
        get() = Uri.fromFile(File(storedPath))
}
