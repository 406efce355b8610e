/*
 * The rules a .gvas is read by: project.json, sheet plans, WKB, non-ZIP files, the assembly and its
 * transform, slice normal and solids.
 */
package com.obtano.viewer

import android.content.Context
import android.net.Uri
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obtano.viewer.assembly.AssemblyLoadResult
import com.obtano.viewer.assembly.AssemblyOverlayMode
import com.obtano.viewer.assembly.AssemblyReader
import com.obtano.viewer.assembly.PlacementOffsetCm
import com.obtano.viewer.assembly.SliceNormal
import com.obtano.viewer.assembly.Transform4x4Cm
import com.obtano.viewer.assembly.Vec3Cm
import com.obtano.viewer.gvas.GvasJsonParser
import com.obtano.viewer.gvas.GvasOpenResult
import com.obtano.viewer.gvas.GvasProjectSummary
import com.obtano.viewer.gvas.GvasReader
import com.obtano.viewer.gvas.PointCm
import com.obtano.viewer.gvas.PolygonCm
import com.obtano.viewer.gvas.SheetPlanReader
import com.obtano.viewer.gvas.SheetPlanResult
import com.obtano.viewer.gvas.WkbPolygonParser
import java.io.File
import java.nio.ByteOrder
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith

/**
 * The readers are called directly on the app's content resolver, with no UI. The .gvas files are
 * built by TestGvas from the demo.
 */
@RunWith(AndroidJUnit4::class)
class ReaderRulesTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val resolver = ApplicationProvider.getApplicationContext<Context>().contentResolver
    private val demo = Uri.fromFile(TestGvas.demoFile)
    /**
     * These are the demo viewer mesh's bytes, used to check the extracted copy and to plant a
     * member under an escaping name.
     */
    private val mesh = TestGvas.demoMembers().getValue("viewer/goblin_demo.glb")

    /**
     * The cast throws if opening fails, so every caller relies on its file opening with success.
     */
    private fun summaryOf(uri: Uri) = (GvasReader.open(resolver, uri) as GvasOpenResult.Success).summary

    /** The demo with [extra] members ahead of its own. */
    private fun demoAfter(vararg extra: Pair<String, ByteArray>) =
        Uri.fromFile(TestGvas.write(tmp.newFile(), linkedMapOf(*extra) + TestGvas.demoMembers()))

    @Test
    fun projectJson() {
        // The file name is the last fallback for the project name: "{}" is named "casa".
        fun parse(json: String) = GvasJsonParser.parse(json, "casa.gvas")
        val legacy = (parse("{}") as GvasOpenResult.Success).summary
        // An empty object is read as legacy with format version 0 and one warning.
        assertEquals(Triple(true, 0, 1), Triple(legacy.isLegacy, legacy.formatVersion, legacy.warnings.size))
        // Format version 2, a non-numeric version and version 1 with units other than cm are each
        // refused.
        listOf("""{"format_version":2}""", """{"format_version":"uno"}""", """{"format_version":1,"metadata":{"units":"mm"}}""")
            .forEach { assertTrue(it, parse(it) is GvasOpenResult.Error) }
        // Each row drops the first place of name, units, dimensions and pieces; legacy keeps any unit.
        listOf(
            """{"metadata":{"project_name":"M","units":"mm","dimensions_cm":{"x":1}},"project_name":"P","name":"N",
               "project":{"units":"in","dimensions_cm":{"x":2}},"model":{"dimensions_cm":{"x":3}},"pieces":[{},{},{}],"piece_count":9}"""
                to listOf("M", "mm", 1.0, 3),
            """{"project_name":"P","name":"N","project":{"units":"in","dimensions_cm":{"x":2}},"model":{"dimensions_cm":{"x":3}},
               "pieces":{"items":[{},{}]},"piece_count":9}""" to listOf("P", "in", 2.0, 2),
            """{"name":"N","model":{"dimensions_cm":{"x":3}},"piece_count":9}""" to listOf("N", "cm", 3.0, 9),
            "{}" to listOf("casa", "cm", null, null),
        ).forEach { (json, expected) ->
            val s = (parse(json) as GvasOpenResult.Success).summary
            // The project name comes from metadata, then top-level project_name, then name, then
            // the file name. Dimensions come from metadata, then project, then model. A pieces
            // array, or its items, is counted before piece_count.
            assertEquals(json, expected, listOf(s.projectName, s.units, s.dimensionsCm.x, s.pieceCount))
        }
    }

    @Test
    fun sheetPlans() {
        val summary = summaryOf(demo)
        // By default this reads sheet 1 of the demo with its own summary. Sheet numbers start at
        // 1, as index 0 is refused below.
        fun read(uri: Uri = demo, s: GvasProjectSummary = summary, index: Int = 1) = SheetPlanReader.read(resolver, uri, s, index)
        fun withPipeline(edit: (JSONObject) -> JSONObject): Uri {
            val members = TestGvas.demoMembers()
            val name = "pipeline/slice_pipeline.json"
            // Only the pipeline member is rewritten; the other members keep their bytes and order.
            members[name] = edit(JSONObject(String(members.getValue(name)))).toString().toByteArray()
            return Uri.fromFile(TestGvas.write(tmp.newFile(), members))
        }
        fun firstPieceWithout(field: String) = withPipeline { root ->
            root.also { it.getJSONObject("pipeline").getJSONArray("plans").getJSONObject(0).getJSONArray("pieces").getJSONObject(0).remove(field) }
        }

        val plan = (read(index = 2) as SheetPlanResult.Success).plan
        // Sheet 2 of the demo is 60 × 40 cm and holds pieces B1 and C1.
        assertEquals(Triple(2, 60.0, 40.0), Triple(plan.index, plan.sheetWidthCm, plan.sheetHeightCm))
        assertEquals(listOf("B1", "C1"), plan.pieces.map { it.label })
        // Labels reach plan pieces only when "pieces" comes before "plans".
        val plansFirst = withPipeline { root ->
            val pipeline = root.getJSONObject("pipeline")
            // The rebuilt object puts "plans" before "pieces". Since the labels are met too late,
            // plan pieces fall back to their keys "1" and "2".
            JSONObject().put("pipeline", JSONObject().put("plans", pipeline.get("plans")).put("pieces", pipeline.get("pieces")))
        }
        assertEquals(listOf("1", "2"), (read(plansFirst) as SheetPlanResult.Success).plan.pieces.map { it.label })
        // A value of the wrong type falls back, and the read goes on past it.
        val wrongTypes = withPipeline { root ->
            val pipeline = root.getJSONObject("pipeline")
            pipeline.getJSONArray("pieces").getJSONObject(0).put("label", JSONObject.NULL)
            val first = pipeline.getJSONArray("plans").getJSONObject(0).put("index", "uno").put("kind", JSONObject.NULL)
            // This sets a null label, a text index, a null kind, a text rotation and a null locked
            // flag.
            first.getJSONArray("pieces").getJSONObject(0).put("rotation_deg", "x").put("locked", JSONObject.NULL)
            root
        }
        val fallback = (read(wrongTypes) as SheetPlanResult.Success).plan
        // The index falls back to 1 and the kind to "normal". Only the first piece loses its label
        // and becomes "id:1", while the second keeps "A2".
        assertEquals(Triple(1, "normal", listOf("id:1", "A2")), Triple(fallback.index, fallback.kind, fallback.pieces.map { it.label }))
        // A bad rotation gives 0.0 and a null locked flag gives false.
        assertEquals(0.0 to false, fallback.pieces[0].rotationDegrees to fallback.pieces[0].locked)

        // The cases are: index 0, a summary without sheet width, a pipeline member not in the
        // archive, a member named with "../" that refuses the whole container even though it is
        // not the one read, sheet 3 of two, and a piece without piece_key or geometry.
        listOf(
            read(index = 0) to "Plancha inválida",
            read(s = summary.copy(sheetWidthCm = null)) to "Faltan dimensiones",
            read(s = summary.copy(pipelineMember = "pipeline/otra.json")) to "No se encontraron las planchas",
            read(demoAfter("../fuera.json" to byteArrayOf(1))) to "Contenedor GVAS inseguro",
            read(index = 3) to "Plancha no encontrada",
            read(firstPieceWithout("piece_key")) to "sin piece_key",
            read(firstPieceWithout("geometry")) to "'id:1' no contiene geometría",
        ).forEach { (result, expected) ->
            val error = result as SheetPlanResult.Error
            // Title and detail are joined, so the expected fragment may be in either.
            assertTrue(expected, "${error.title}: ${error.detail}".contains(expected))
        }
    }

    @Test
    fun wkbPolygonsAndNonZipFiles() {
        // Both rings are closed, with the last point repeating the first.
        val outer = listOf(0.0 to 0.0, 4.0 to 0.0, 4.0 to 3.0, 0.0 to 0.0)
        val hole = listOf(1.0 to 1.0, 2.0 to 1.0, 1.0 to 2.0, 1.0 to 1.0)
        val little = WkbPolygonParser.parseBase64(TestGvas.wkb(outer, hole))
        // The same polygon written big-endian must parse equal to the little-endian one.
        assertEquals(little, WkbPolygonParser.parseBase64(TestGvas.wkb(outer, hole, order = ByteOrder.BIG_ENDIAN)))
        // Each parsed ring keeps all four points, the closing one included.
        assertEquals(listOf(4, 4), little.rings.map { it.size })
        assertEquals(PointCm(4.0, 3.0), little.rings[0][2])
        // A wrong type, cut coordinates and a NaN are refused before they are used.
        val bytes = Base64.decode(TestGvas.wkb(outer), Base64.NO_WRAP)
        // Byte 0 is the order flag and bytes 1 to 4 the little-endian type, so writing 1 at index
        // 1 changes the type from 3. Cutting 8 bytes drops the last y. Each case must throw
        // IllegalArgumentException.
        listOf(
            Base64.encodeToString(bytes.copyOf().also { it[1] = 1 }, Base64.NO_WRAP),
            Base64.encodeToString(bytes.copyOf(bytes.size - 8), Base64.NO_WRAP),
            TestGvas.wkb(listOf(0.0 to 0.0, Double.NaN to 1.0, 1.0 to 1.0)),
        ).forEach { assertThrows(it, IllegalArgumentException::class.java) { WkbPolygonParser.parseBase64(it) } }

        val text = tmp.newFile().apply { writeText("{\"format_version\":1} no es un ZIP") }
        // The text begins with valid project JSON, but since it is not a ZIP, opening gives an
        // Error.
        assertTrue(GvasReader.open(resolver, Uri.fromFile(text)) is GvasOpenResult.Error)
    }

    /**
     * The summary comes from the same Uri and may be edited before the load. tmp.root is the
     * folder the mesh is extracted to.
     */
    private fun load(uri: Uri, edit: (GvasProjectSummary) -> GvasProjectSummary = { it }) =
        AssemblyReader.load(resolver, uri, edit(summaryOf(uri)), tmp.root)

    @Test
    fun assemblyOfTheDemo() {
        val project = (load(demo) as AssemblyLoadResult.Success).project
        assertEquals(listOf(1 to "p1", 2 to "p2", 3 to "p3", 4 to "p4"), project.steps.map { it.step to it.pieceId })
        // All four demo pieces carry geometry.
        assertEquals(4, project.piecesById.values.count { it.geometry != null })
        assertEquals(listOf(0, 1, 2), project.layers.map { it.index })
        assertEquals(AssemblyOverlayMode.Z_STACKED_CONTOURS, project.overlayMode)
        // Centre of the pieces' positions and outlines; size from the declared 24 cm.
        assertEquals(Vec3Cm(12.0, 8.0, 3.0), project.centerCm)
        // The declared 24 cm becomes 0.24 m.
        assertEquals(0.24f, project.maxDimensionMeters, 1e-6f)
        // The mesh is extracted under assembly, then a folder named for the project, and its bytes
        // equal the archive member's.
        assertEquals(File(tmp.root, "assembly/demo-goblin-ejemplo-001/viewer_mesh.glb"), project.viewerMeshFile)
        assertArrayEquals(mesh, project.viewerMeshFile.readBytes())
    }

    @Test
    fun assemblyOfTiltedLayersAndMissingParts() {
        fun tiltedFirstLayer(edit: (JSONObject) -> Unit) = Uri.fromFile(TestGvas.variant(tmp.newFile()) {
            // A first layer with normal (0, 1, 0) is not stacked along z.
            edit(it.getJSONObject("slicing").getJSONArray("layers").getJSONObject(0).put("normal", JSONArray(listOf(0, 1, 0))))
        })
        fun overlay(uri: Uri) = (load(uri) as AssemblyLoadResult.Success).project.overlayMode
        assertEquals(AssemblyOverlayMode.METADATA_ONLY, overlay(tiltedFirstLayer {}))
        // This sets 1 at positions 0, 5, 10 and 15, the identity matrix.
        val identity = JSONArray(List(16) { if (it % 5 == 0) 1 else 0 })
        // With an identity to_3d on the tilted layer, the overlay mode is z-stacked again. Without
        // it, only metadata is shown.
        assertEquals(AssemblyOverlayMode.Z_STACKED_CONTOURS, overlay(tiltedFirstLayer { it.put("to_3d", identity) }))

        // The errors are: no mesh member, a mesh member missing from the archive, a mesh under an
        // escaping name, and a project.json without "assembly".
        listOf(
            load(demo) { it.copy(viewerMeshMember = null) },
            load(demo) { it.copy(viewerMeshMember = "viewer/otra.glb") },
            load(demoAfter("../fuera.glb" to mesh)) { it.copy(viewerMeshMember = "../fuera.glb") },
            load(Uri.fromFile(TestGvas.variant(tmp.newFile()) { it.remove("assembly") })),
        ).forEach { assertTrue(it.toString(), it is AssemblyLoadResult.Error) }
    }

    @Test
    fun transformAndSliceNormal() {
        fun matrix(vararg values: Int) = Transform4x4Cm(values.map(Int::toDouble))
        val affine = matrix(2, 0, 0, 1, 0, 3, 0, 2, 0, 0, 1, 3, 0, 0, 0, 1)
        // The values are row-major with the translation in the last column: x = 2·1 + 1 = 3, y =
        // 3·1 + 2 = 5, z = 1 + 3 = 4.
        assertEquals(Vec3Cm(3.0, 5.0, 4.0), affine.transform(1.0, 1.0, 1.0))
        // w = z: divided by w.
        assertEquals(Vec3Cm(1.0, 2.0, 1.0), matrix(1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 1, 0).transform(2.0, 4.0, 2.0))
        // Mirroring z alone gives an orientation sign of -1.
        assertEquals(-1.0, matrix(1, 0, 0, 0, 0, 1, 0, 0, 0, 0, -1, 0, 0, 0, 0, 1).orientationSign(), 0.0)

        assertTrue(SliceNormal(0.0, 0.0, 1.0).isZStacked() && SliceNormal(0.0, 0.0, -1.0).isZStacked())
        // A tilt of 0.01 in x or y already fails the z-stacked test.
        assertFalse(SliceNormal(0.01, 0.0, 1.0).isZStacked() || SliceNormal(0.0, 0.01, -1.0).isZStacked())
        // The length of (3, 0, 4) is 5, which gives (0.6, 0, 0.8).
        assertEquals(SliceNormal(0.6, 0.0, 0.8), SliceNormal(3.0, 0.0, 4.0).normalized())
        // A zero vector normalizes to +z.
        assertEquals(SliceNormal(0.0, 0.0, 1.0), SliceNormal(0.0, 0.0, 0.0).normalized())
    }

    @Test
    fun solidOfASquareWithAHole() {
        // Rings closed as in WKB: the repeated point is dropped.
        fun ring(vararg points: Pair<Int, Int>) = (points.toList() + points.first()).map { (x, y) -> PointCm(x.toDouble(), y.toDouble()) }
        // The hole runs the other way round from the outer square.
        val square = PolygonCm(listOf(ring(0 to 0, 10 to 0, 10 to 10, 0 to 10), ring(3 to 3, 3 to 7, 7 to 7, 7 to 3)))
        // The function is made accessible through reflection. single() fails if the name ever has
        // more than one overload.
        val toSceneSolid = Class.forName("com.obtano.viewer.assembly.AssemblyViewerScreenKt").declaredMethods
            .single { it.name == "toSceneSolid" }.apply { isAccessible = true }
        // A null receiver works for this static method. The arguments follow its parameter order,
        // so a change to its signature breaks this call only when the test runs.
        val solid = toSceneSolid.invoke(null, listOf(square), null, 1.0, 2.0, Vec3Cm(5.0, 5.0, 1.0), 100, PlacementOffsetCm.Zero, 1.0)!!
        // The triangle count is read from the solid's field named "indices", three entries per
        // triangle.
        val indices = solid.javaClass.getDeclaredField("indices").apply { isAccessible = true }.get(solid) as IntArray
        // Earcut makes 8 triangles of 8 points with a hole, for each cap; each of the 8 edges adds 2.
        assertEquals(2 * 8 + 2 * 8, indices.size / 3)
    }
}
