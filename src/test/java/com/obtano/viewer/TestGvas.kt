/*
 * Test data: .gvas files made by the tests from the bundled demo, with project.json or other
 * members changed, and Base64 WKB polygons.
 */
package com.obtano.viewer

import android.util.Base64
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.json.JSONObject

object TestGvas {
    val demoFile = File("src/main/assets/demo/Goblin_Viewer_Proyecto_Ejemplo.gvas")

    /** The demo's members, name to bytes, in archive order. */
    fun demoMembers(): LinkedHashMap<String, ByteArray> {
        val members = LinkedHashMap<String, ByteArray>()
        ZipInputStream(demoFile.inputStream()).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                members[entry.name] = zip.readBytes()
            }
        }
        return members
    }

    fun write(file: File, members: Map<String, ByteArray>): File {
        ZipOutputStream(file.outputStream()).use { zip ->
            members.forEach { (name, bytes) ->
                zip.putNextEntry(ZipEntry(name))
                zip.write(bytes)
                zip.closeEntry()
            }
        }
        return file
    }

    /** A copy of the demo whose project.json is changed by [edit]; other members are kept. */
    fun variant(file: File, edit: (JSONObject) -> Unit): File {
        val members = demoMembers()
        val json = JSONObject(String(members.getValue("project.json"), Charsets.UTF_8)).also(edit)
        members["project.json"] = json.toString().toByteArray(Charsets.UTF_8)
        return write(file, members)
    }

    /** A second project: the demo under another id and name. */
    fun second(file: File, name: String = "Torre de prueba"): File = variant(file) {
        it.getJSONObject("metadata").put("project_id", "test-torre-002").put("project_name", name).put("model_name", "torre.stl")
    }

    /** Base64 WKB polygon of the given rings (x, y pairs). */
    fun wkb(vararg rings: List<Pair<Double, Double>>, order: ByteOrder = ByteOrder.LITTLE_ENDIAN): String {
        val size = 9 + rings.sumOf { 4 + it.size * 16 }
        val buffer = ByteBuffer.allocate(size).order(order)
        buffer.put(if (order == ByteOrder.LITTLE_ENDIAN) 1 else 0).putInt(3).putInt(rings.size)
        rings.forEach { ring ->
            buffer.putInt(ring.size)
            ring.forEach { (x, y) -> buffer.putDouble(x).putDouble(y) }
        }
        return Base64.encodeToString(buffer.array(), Base64.NO_WRAP)
    }
}
