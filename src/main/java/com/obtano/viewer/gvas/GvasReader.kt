/*
 * Opens a .gvas document through the content resolver, streams it as a ZIP archive until it finds
 * the project.json member, and hands that member's text to GvasJsonParser together with the
 * document's display name. A null stream, any exception, or an archive without project.json,
 * which includes a file that is not a ZIP at all, comes back as GvasOpenResult.Error.
 */
package com.obtano.viewer.gvas

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns
import java.util.zip.ZipInputStream

object GvasReader {
    private const val PROJECT_MEMBER = "project.json"
    private const val DEFAULT_NAME = "proyecto.gvas"

    fun open(contentResolver: ContentResolver, uri: Uri): GvasOpenResult {
        return try {
            val input = contentResolver.openInputStream(uri)
                ?: return GvasOpenResult.Error(
                    title = "No se pudo abrir el archivo",
                    detail = "Android no entregó acceso al proyecto.",
                )
            // A non-ZIP file yields no entries at all, so it ends up here as a missing
            // project.json.
            val jsonText = ZipInputStream(input.buffered()).use(::readProjectJson)
                ?: return GvasOpenResult.Error(
                    title = "No se encontró project.json",
                    detail = "El archivo no es un contenedor .gvas válido o no incluye project.json.",
                )
            GvasJsonParser.parse(jsonText, displayName(contentResolver, uri))
        } catch (exception: Exception) {
            GvasOpenResult.Error(
                title = "No se pudo leer el proyecto",
                detail = exception.message ?: exception.javaClass.simpleName,
            )
        }
    }

    /**
     * Returns the text of the first project.json file entry, or null when the archive ends without
     * one. Backslashes in entry names count as forward slashes.
     */
    private fun readProjectJson(zip: ZipInputStream): String? {
        while (true) {
            val entry = zip.nextEntry ?: return null
            val name = entry.name.replace('\\', '/')
            if (!entry.isDirectory && name == PROJECT_MEMBER) {
                return String(zip.readBytes(), Charsets.UTF_8)
            }
            zip.closeEntry()
        }
    }

    /**
     * The resolver's DISPLAY_NAME when it answers, else the URI's last path segment, else a fixed
     * default.
     */
    private fun displayName(contentResolver: ContentResolver, uri: Uri): String {
        val queried = runCatching {
            contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else null
            }
        }.getOrNull()
        return queried?.takeIf { it.isNotBlank() } ?: uri.lastPathSegment ?: DEFAULT_NAME
    }
}
