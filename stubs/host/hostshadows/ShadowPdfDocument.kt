/*
 * Stand-in for the native side of android.graphics.pdf.PdfDocument, as a Robolectric shadow: the
 * host has none, so the real class stays closed. Only the members SheetPdfExporter calls are here
 * (the real constructor runs, and its empty native handle is never read). Each started page draws
 * on a Bitmap of the page size, one pixel a point (graphicsMode NATIVE), and writeTo writes a real
 * PDF with each page as one full-page JPEG image (DCTDecode).
 */
package hostshadows

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import android.graphics.pdf.PdfDocument.Page
import android.graphics.pdf.PdfDocument.PageInfo
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private val pages = mutableListOf<Bitmap>()

    @Implementation
    protected fun startPage(info: PageInfo): Page {
        val bitmap = Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888).also(pages::add)
        // Page's constructor is private to PdfDocument.
        val constructor = Page::class.java.getDeclaredConstructor(Canvas::class.java, PageInfo::class.java)
        constructor.isAccessible = true
        return constructor.newInstance(Canvas(bitmap), info)
    }

    @Implementation
    protected fun finishPage(page: Page) = Unit

    /** Objects: 1 catalog, 2 page tree, then per page its page, image and content stream. */
    @Implementation
    protected fun writeTo(out: OutputStream) {
        val pdf = ByteArrayOutputStream()
        val offsets = mutableListOf<Int>()
        fun write(text: String) = pdf.write(text.toByteArray(Charsets.ISO_8859_1))
        fun obj(dictionary: String, stream: ByteArray? = null) {
            offsets += pdf.size()
            write("${offsets.size} 0 obj\n$dictionary\n")
            if (stream != null) {
                write("stream\n")
                pdf.write(stream)
                write("\nendstream\n")
            }
            write("endobj\n")
        }
        write("%PDF-1.4\n")
        obj("<< /Type /Catalog /Pages 2 0 R >>")
        obj("<< /Type /Pages /Kids [${pages.indices.joinToString(" ") { "${3 + it * 3} 0 R" }}] /Count ${pages.size} >>")
        pages.forEach { bitmap ->
            val (w, h) = bitmap.width to bitmap.height
            val image = offsets.size + 2
            val jpeg = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
            val content = "q $w 0 0 $h 0 0 cm /Im Do Q".toByteArray(Charsets.ISO_8859_1)
            obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $w $h] /Resources << /XObject << /Im $image 0 R >> >> /Contents ${image + 1} 0 R >>")
            obj("<< /Type /XObject /Subtype /Image /Width $w /Height $h /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length ${jpeg.size} >>", jpeg)
            obj("<< /Length ${content.size} >>", content)
        }
        val xref = pdf.size()
        write("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { write("%010d 00000 n \n".format(it)) }
        write("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        pdf.writeTo(out)
    }

    @Implementation
    protected fun close() {
        pages.forEach(Bitmap::recycle)
        pages.clear()
    }
}
