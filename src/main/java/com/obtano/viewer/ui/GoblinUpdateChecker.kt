/*
 * Checks a remote JSON manifest for a newer build and reports the outcome as a GoblinUpdateResult.
 * Callers may first ask shouldAutoCheck, which reads a timestamp stored in a private preferences
 * file. checkAsync then runs fetchAndEvaluate on a background thread, writes that timestamp only
 * for automatic checks, and posts the result to the main thread. A newer build's download link
 * always passes through safeOfficialDownloadUrl.
 */
package com.obtano.viewer.ui

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONObject

internal object GoblinUpdateChecker {
    fun shouldAutoCheck(context: Context): Boolean {
        val prefs = context.getSharedPreferences(
            UPDATE_PREFS,
            Context.MODE_PRIVATE
        )
        // With no stored timestamp the default of 0 makes the difference huge, so the first
        // automatic check always runs.
        val lastCheck = prefs.getLong(KEY_LAST_AUTO_CHECK, 0L)
        // At most one automatic check per day.
        return System.currentTimeMillis() - lastCheck >= AUTO_CHECK_INTERVAL_MS
    }

    fun checkAsync(
        context: Context,
        markAutoCheck: Boolean,
        onResult: (GoblinUpdateResult) -> Unit
    ) {
        // The thread captures only the application context, so an Activity passed in is not held
        // while the request runs.
        val appContext = context.applicationContext
        Thread({
            // Any exception, including network and JSON errors, becomes an Error result, and an
            // exception with no message gets a fixed Spanish text.
            val result = runCatching { fetchAndEvaluate() }
                .getOrElse { error ->
                    GoblinUpdateResult.Error(
                        error.message ?: "No se pudo consultar la actualización."
                    )
                }

            // The timestamp is written whatever the outcome, so a failed automatic check also
            // waits a day, and manual checks never touch it.
            if (markAutoCheck) {
                appContext
                    .getSharedPreferences(
                        UPDATE_PREFS,
                        Context.MODE_PRIVATE
                    )
                    .edit()
                    .putLong(
                        KEY_LAST_AUTO_CHECK,
                        System.currentTimeMillis()
                    )
                    .apply()
            }

            // onResult always runs on the main looper, so it may update the UI directly.
            Handler(Looper.getMainLooper()).post {
                onResult(result)
            }
        }, "GoblinViewer-UpdateCheck").start()
    }

    private fun fetchAndEvaluate(): GoblinUpdateResult {
        val connection = (URL("https://studio-app.example/updates/viewer/latest.json").openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 6000
            readTimeout = 6000
            useCaches = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty(
                "User-Agent",
                "GoblinViewer/0.9.4 (56) Android"
            )
        }

        try {
            val code = connection.responseCode
            // Any status outside 200 to 299 returns here, before the body is read.
            if (code !in 200..299) {
                return GoblinUpdateResult.Error("El servidor respondió HTTP $code.")
            }

            val body = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val json = JSONObject(body)

            // A missing or non-numeric versionCode yields -1 from optInt, and zero is rejected as
            // well.
            val remoteVersionCode = json.optInt("versionCode", -1)
            if (remoteVersionCode <= 0) {
                return GoblinUpdateResult.Error("La ficha de actualización no contiene un versionCode válido.")
            }

            val version = json.optString("version")
                .trim()
                .ifBlank { remoteVersionCode.toString() }

            // 56 is this build's version code.
            if (remoteVersionCode <= 56) {
                return GoblinUpdateResult.Current(version)
            }

            // Blank or missing text fields fall back to fixed texts, but channel is only trimmed,
            // so an explicit blank channel stays empty.
            val info = GoblinUpdateInfo(
                version = version,
                versionCode = remoteVersionCode,
                channel = json.optString("channel", "beta").trim(),
                title = json.optString("title", "Nueva versión disponible")
                    .trim()
                    .ifBlank { "Nueva versión disponible" },
                notes = json.optString("notes", "Hay una nueva versión de Goblin Viewer disponible.")
                    .trim()
                    .ifBlank { "Hay una nueva versión de Goblin Viewer disponible." },
                downloadUrl = safeOfficialDownloadUrl(
                    json.optString("downloadUrl", "https://studio-app.example/descargar/viewer/")
                ),
                required = json.optBoolean("required", false)
            )

            return GoblinUpdateResult.Available(info)
        } finally {
            // Runs on every path, including the early returns and thrown exceptions.
            connection.disconnect()
        }
    }

    // Only https links on the official site are accepted; anything else falls back to the download page.
    private fun safeOfficialDownloadUrl(raw: String): String {
        val fallback = "https://studio-app.example/descargar/viewer/"
        // A value that cannot be parsed or has no host, such as a relative path, returns the
        // fallback, and http on the official host still fails the scheme check.
        val uri = runCatching { Uri.parse(raw.trim()) }.getOrNull() ?: return fallback
        val host = uri.host?.lowercase(Locale.ROOT) ?: return fallback
        val scheme = uri.scheme?.lowercase(Locale.ROOT)
        val allowedHost = host == "studio-app.example" || host == "www.studio-app.example"
        return if (scheme == "https" && allowedHost) uri.toString() else fallback
    }
}
