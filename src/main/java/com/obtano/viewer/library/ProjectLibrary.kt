/*
 * Preference key names and nullable JSON readers for the stored project library.
 */
package com.obtano.viewer.library

import org.json.JSONObject

private const val PREFS_NAME = "goblin_viewer_library"

private const val RECORDS_KEY = "records_json"

private const val LAST_ACTIVE_KEY = "last_active_project_id"

private const val BUNDLED_DEMO_ASSET = "demo/Goblin_Viewer_Proyecto_Ejemplo.gvas"

private const val BUNDLED_DEMO_SEEDED_KEY = "bundled_demo_gv5a15_seeded"

/**
 * Returns null when the key is absent or holds JSON null, so a missing count stays unknown instead
 * of reading as optInt's default of 0.
 */
private fun JSONObject.optNullableInt(name: String): Int? = if (has(name) && !isNull(name)) optInt(name) else null

private fun JSONObject.optNullableDouble(name: String): Double? = if (has(name) && !isNull(name)) optDouble(name) else null
