/*
 * Renders each sheet plan of a project as one page of a PDF and writes the PDF to a chosen
 * destination. export reads the plans in order through SheetPlanReader and passes each to
 * addPlanPage, which sizes a page to the sheet and has drawPlan stroke the sheet border, every
 * piece outline and a red label. Plan coordinates are in centimetres with y pointing up, so they
 * are scaled to PDF points and flipped. Each label goes at an inside point far from the piece's
 * edges, and its size is fitted to that clearance.
 */
package com.obtano.viewer.pdf

import android.content.ContentResolver
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri
import com.obtano.viewer.gvas.GvasProjectSummary
import com.obtano.viewer.gvas.PointCm
import com.obtano.viewer.gvas.PolygonCm
import com.obtano.viewer.gvas.SheetPiece
import com.obtano.viewer.gvas.SheetPlan
import com.obtano.viewer.gvas.SheetPlanReader
import com.obtano.viewer.gvas.SheetPlanResult
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.min
import kotlin.math.sqrt

internal object SheetPdfExporter {
    /**
     * About 28.35 points per centimetre, because a PDF point is 1/72 inch and an inch is 2.54 cm.
     */
    private const val POINTS_PER_CM = 72.0 / 2.54
    private const val BORDER_MM = 0.30
    private const val OUTLINE_MM = 0.25

    fun export(
        contentResolver: ContentResolver,
        sourceUri: Uri,
        summary: GvasProjectSummary,
        destinationUri: Uri
    ): SheetPdfExportResult {
        // A null plan count counts as zero.
        val sheetCount = summary.sheetPlanCount ?: 0
        if (sheetCount <= 0) return SheetPdfExportResult.Error("No hay planchas para exportar", "El proyecto no contiene planchas disponibles.")

        val document = PdfDocument()
        try {
            // The first failed read returns an error before anything is written to the
            // destination.
            for (index in 1..sheetCount) {
                when (val result = SheetPlanReader.read(contentResolver, sourceUri, summary, index)) {
                    is SheetPlanResult.Success -> addPlanPage(document, result.plan, index)
                    is SheetPlanResult.Error -> return SheetPdfExportResult.Error(
                        title = "No se pudo leer la plancha $index",
                        detail = "${result.title}: ${result.detail}"
                    )
                }
            }

            val output = contentResolver.openOutputStream(destinationUri, "w")
                ?: return SheetPdfExportResult.Error("No se pudo guardar el PDF", "Android no permitio abrir el destino seleccionado.")
            // use closes the stream even if writeTo throws.
            output.use { document.writeTo(it) }
            return SheetPdfExportResult.Success(sheetCount)
        } catch (error: Throwable) {
            // Any exception, including one thrown while drawing, becomes an Error that carries its
            // message or, if there is none, its simple class name.
            return SheetPdfExportResult.Error("No se pudo exportar el PDF", error.message ?: error.javaClass.simpleName)
        } finally {
            // Runs on every path, early returns included.
            document.close()
        }
    }

    private fun addPlanPage(document: PdfDocument, plan: SheetPlan, pageNumber: Int) {
        // The page size is the sheet size in points rounded up, and at least 1; a 30 cm sheet
        // gives ceil(850.39) = 851.
        val pageWidth = ceil(plan.sheetWidthCm * POINTS_PER_CM).toInt().coerceAtLeast(1)
        val pageHeight = ceil(plan.sheetHeightCm * POINTS_PER_CM).toInt().coerceAtLeast(1)
        val pageInfo = PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create()
        val page = document.startPage(pageInfo)
        try {
            drawPlan(page.canvas, plan)
        } finally {
            // Finishing the page in finally keeps PdfDocument usable, because a new page may not
            // start while one is still open.
            document.finishPage(page)
        }
    }

    private fun drawPlan(canvas: Canvas, plan: SheetPlan) {
        canvas.drawColor(Color.WHITE)
        val scaleX = POINTS_PER_CM.toFloat()
        val scaleY = POINTS_PER_CM.toFloat()
        val outlinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            style = Paint.Style.STROKE
            strokeWidth = mmToPoints(BORDER_MM).toFloat()
        }
        val piecePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            style = Paint.Style.STROKE
            strokeWidth = mmToPoints(OUTLINE_MM).toFloat()
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
        }
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(205, 30, 45)
            textAlign = Paint.Align.CENTER
            typeface = Typeface.DEFAULT_BOLD
        }
        // Keep the sheet border fully inside the page
        val inset = outlinePaint.strokeWidth / 2f
        canvas.drawRect(RectF(inset, inset, plan.sheetWidthCm.toFloat() * scaleX - inset, plan.sheetHeightCm.toFloat() * scaleY - inset), outlinePaint)

        // Outlines are drawn before labels, so the text sits on top of them.
        plan.pieces.forEach { piece ->
            canvas.drawPath(piece.geometry.toPdfPath(plan.sheetHeightCm, scaleX, scaleY), piecePaint)
        }
        plan.pieces.mapNotNull { piece -> piece.buildPieceLabelLayout() }.forEach { layout ->
            val x = layout.anchor.x.toFloat() * scaleX
            // y is flipped against the sheet height, the same way as in the paths.
            val y = (plan.sheetHeightCm - layout.anchor.y).toFloat() * scaleY
            textPaint.textSize = layout.textSizeCm * minOf(scaleX, scaleY)
            // ascent is negative, so subtracting the mean of ascent and descent centres the text
            // vertically on the anchor.
            val baseline = y - ((textPaint.ascent() + textPaint.descent()) / 2f)
            canvas.drawText(layout.text, x, baseline, textPaint)
        }
    }

    // PDF y axis points down, so plan coordinates are flipped against the sheet height
    private fun PolygonCm.toPdfPath(sheetHeightCm: Double, scaleX: Float, scaleY: Float): Path = Path().apply {
        fillType = Path.FillType.EVEN_ODD
        // Each ring becomes its own closed subpath; empty rings are skipped, and close joins the
        // last point to the first.
        rings.forEach { ring ->
            if (ring.isEmpty()) return@forEach
            val first = ring.first()
            moveTo(first.x.toFloat() * scaleX, (sheetHeightCm - first.y).toFloat() * scaleY)
            for (index in 1 until ring.size) {
                val point = ring[index]
                lineTo(point.x.toFloat() * scaleX, (sheetHeightCm - point.y).toFloat() * scaleY)
            }
            close()
        }
    }

    /** Groups a label's text, anchor point and text size in centimetres. */
    internal data class PieceLabelLayout(val text: String, val anchor: PointCm, val textSizeCm: Float)

    internal fun SheetPiece.buildPieceLabelLayout(): PieceLabelLayout? {
        if (label.isBlank()) return null
        val labelAnchor = bestInteriorLabelPoint(geometry, labelPositionCm) ?: return null
        /**
         * The clearance to the nearest edge limits the text size; it is floored at 0.015 cm.
         */
        val edgeDistanceCm = minDistanceToPolygonEdges(labelAnchor, geometry).coerceAtLeast(0.015)
        val availableWidthCm = edgeDistanceCm * 1.10
        /**
         * 0.62 is the assumed character width per unit of font size; with 2 cm clearance and a
         * 3-character label, the available width is 2.2, the width limit is 2.2 / 1.86 = 1.18, and
         * the size is min(3.2, 2.2, 1.18) = 1.18 cm.
         */
        val widthLimitedFontCm = availableWidthCm / (label.length.coerceAtLeast(1) * 0.62)
        val fontSizeCm = minOf(3.2, availableWidthCm, widthLimitedFontCm).coerceAtLeast(0.020).toFloat()
        return PieceLabelLayout(label, labelAnchor, fontSizeCm)
    }

    // Picks the inside candidate farthest from any edge: preferred point, bbox center, centroid and a grid
    private fun bestInteriorLabelPoint(polygon: PolygonCm, preferred: PointCm?): PointCm? {
        val points = polygon.rings.flatten()
        // With fewer than three vertices or a flat bounding box, the preferred point is returned
        // without an inside check.
        if (points.size < 3) return preferred
        val minX = points.minOf { it.x }
        val maxX = points.maxOf { it.x }
        val minY = points.minOf { it.y }
        val maxY = points.maxOf { it.y }
        if (maxX <= minX || maxY <= minY) return preferred

        val candidates = ArrayList<PointCm>(8)
        preferred?.let(candidates::add)
        candidates.add(PointCm((minX + maxX) / 2.0, (minY + maxY) / 2.0))
        // A plain average of all vertices, not an area centroid.
        candidates.add(PointCm(points.sumOf { it.x } / points.size, points.sumOf { it.y } / points.size))

        var best: PointCm? = null
        var bestScore = -1.0
        fun consider(candidate: PointCm) {
            if (!pointInsidePolygon(candidate, polygon)) return
            val score = minDistanceToPolygonEdges(candidate, polygon)
            // Strict > keeps the earlier candidate on ties, so the preferred point wins.
            if (score > bestScore) {
                bestScore = score
                best = candidate
            }
        }

        candidates.forEach(::consider)
        // Indices 1 to 12 give 144 grid points strictly inside the bounding box.
        val steps = 13
        for (row in 1 until steps) {
            val y = minY + ((maxY - minY) * row) / steps
            for (column in 1 until steps) {
                consider(PointCm(minX + ((maxX - minX) * column) / steps, y))
            }
        }
        // Null when no candidate lies inside, which makes the caller drop the label.
        return best
    }

    /**
     * Toggles once for each ring that contains the point, so a point inside an outer ring and one
     * hole counts as outside.
     */
    private fun pointInsidePolygon(point: PointCm, polygon: PolygonCm): Boolean =
        polygon.rings.fold(false) { inside, ring ->
            if (ring.size < 3) inside else if (pointInsideRing(point, ring)) !inside else inside
        }

    // Ray casting test
    private fun pointInsideRing(point: PointCm, ring: List<PointCm>): Boolean {
        var previousIndex = ring.lastIndex
        var inside = false
        for (index in ring.indices) {
            val current = ring[index]
            val previous = ring[previousIndex]
            // The edge counts only if its ends lie on opposite sides of the point's y; using > on
            // both ends treats a vertex at exactly that height as lying above it.
            val crossesY = (current.y > point.y) != (previous.y > point.y)
            if (crossesY) {
                val edgeDy = previous.y - current.y
                val safeDy = if (abs(edgeDy) > 1e-12) edgeDy else 1e-12
                // The point toggles when it lies left of the spot where the edge crosses its y.
                val intersectionX = (previous.x - current.x) * (point.y - current.y) / safeDy + current.x
                if (point.x < intersectionX) inside = !inside
            }
            previousIndex = index
        }
        return inside
    }

    /**
     * Takes the smallest distance over all edges, including each ring's closing edge; with no
     * edges it returns 0.0.
     */
    private fun minDistanceToPolygonEdges(point: PointCm, polygon: PolygonCm): Double =
        polygon.rings.fold(Double.POSITIVE_INFINITY) { best, ring ->
            if (ring.size < 2) best else {
                var previous = ring.last()
                var ringBest = best
                for (current in ring) {
                    ringBest = min(ringBest, point.distanceToSegment(previous, current))
                    previous = current
                }
                ringBest
            }
        }.takeIf { it.isFinite() } ?: 0.0

    /**
     * Uses a clamped projection; for point (1, 1) and the segment from (0, 0) to (2, 0), t = 0.5,
     * the projection is (1, 0) and the distance is 1.
     */
    private fun PointCm.distanceToSegment(start: PointCm, end: PointCm): Double {
        val dx = end.x - start.x
        val dy = end.y - start.y
        val lengthSquared = dx * dx + dy * dy
        // A segment of near-zero length is treated as its start point.
        if (lengthSquared <= 1e-18) {
            val px = x - start.x
            val py = y - start.y
            return sqrt(px * px + py * py)
        }
        val t = (((x - start.x) * dx) + ((y - start.y) * dy)) / lengthSquared
        val clampedT = t.coerceIn(0.0, 1.0)
        val projectedX = start.x + clampedT * dx
        val projectedY = start.y + clampedT * dy
        val px = x - projectedX
        val py = y - projectedY
        return sqrt(px * px + py * py)
    }

    /**
     * A point is 1/72 inch, and an inch is 25.4 mm.
     */
    private fun mmToPoints(mm: Double): Double = mm * 72.0 / 25.4
}
