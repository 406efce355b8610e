/*
 * What an update check found: a newer build with its manifest details, the current build, or an
 * error message.
 */
package com.obtano.viewer.ui

data class GoblinUpdateInfo(
    val version: String,
    val versionCode: Int,
    val channel: String,
    val title: String,
    val notes: String,
    val downloadUrl: String,
    val required: Boolean,
)

sealed interface GoblinUpdateResult {
    data class Available(val info: GoblinUpdateInfo) : GoblinUpdateResult
    data class Current(val latestVersion: String) : GoblinUpdateResult
    data class Error(val message: String) : GoblinUpdateResult
}
