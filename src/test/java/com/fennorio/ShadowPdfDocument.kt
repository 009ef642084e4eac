/*
 * A Robolectric shadow for PdfDocument that keeps each document's pages as bitmaps, so pages can
 * be drawn with an ordinary Canvas and written out later. nativeCreateDocument hands out a numeric
 * handle that keys the shared page map. nativeStartPage adds a white bitmap to it and returns a
 * native canvas over that bitmap. nativeWriteTo builds a small PDF by hand with one JPEG image and
 * one drawing stream per page. nativeClose drops the entry, so a document has to be written before
 * it is closed.
 */
package com.fennorio

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.ByteArrayOutputStream
import java.io.OutputStream

/**
 * Stands in for PdfDocument's native PDF engine, which Robolectric lacks: each page is drawn on a
 * bitmap canvas and written as one JPEG image per page of a plain PDF.
 */
@Implements(PdfDocument::class)
class ShadowPdfDocument {
    companion object {
        /**
         * Shared by all instances and keyed by the handle nativeCreateDocument returns; nextId
         * starts at 1.
         */
        private val documents = mutableMapOf<Long, MutableList<Bitmap>>()
        private var nextId = 1L

        /**
         * Kept in the companion as a JVM static so it shadows the framework's static native
         * method.
         */
        @JvmStatic
        @Implementation
        protected fun nativeStartPage(doc: Long, width: Int, height: Int, left: Int, top: Int, right: Int, bottom: Int): Long {
            val page = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
            documents.getValue(doc) += page
            // Canvas's private nInitRaster makes a native canvas drawing into the page's bitmap,
            // so whatever the app draws on the page lands in the stored bitmap.
            val initRaster = Canvas::class.java.getDeclaredMethod("nInitRaster", Long::class.javaPrimitiveType).apply { isAccessible = true }
            return initRaster.invoke(null, page.nativeInstance) as Long
        }
    }

    @Implementation
    protected fun nativeCreateDocument(): Long = synchronized(documents) { nextId++.also { documents[it] = mutableListOf() } }

    @Implementation
    protected fun nativeFinishPage(doc: Long) {}

    @Implementation
    protected fun nativeClose(doc: Long) { documents.remove(doc) }

    @Implementation
    protected fun nativeWriteTo(doc: Long, out: OutputStream, chunk: ByteArray) {
        val pdf = ByteArrayOutputStream()
        val offsets = mutableListOf<Int>()
        // Records each object's byte offset for the xref table and numbers objects in call order,
        // starting at 1.
        fun obj(body: ByteArray) { offsets += pdf.size(); pdf.write("${offsets.size} 0 obj\n".toByteArray()); pdf.write(body); pdf.write("\nendobj\n".toByteArray()) }
        val pages = documents.getValue(doc)
        pdf.write("%PDF-1.4\n".toByteArray())
        obj("<< /Type /Catalog /Pages 2 0 R >>".toByteArray())
        // Objects 1 and 2 are the catalog and the page tree; page i uses 3 + 3i for the page, 4 +
        // 3i for its image and 5 + 3i for its content. Two pages give Kids [3 0 R 6 0 R].
        obj("<< /Type /Pages /Count ${pages.size} /Kids [${pages.indices.joinToString(" ") { "${3 + 3 * it} 0 R" }}] >>".toByteArray())
        pages.forEachIndexed { i, page ->
            val (w, h, n) = Triple(page.width, page.height, 3 + 3 * i)
            val jpeg = ByteArrayOutputStream().also { page.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
            // The cm matrix stretches the unit-square image to the w × h page, and q/Q save and
            // restore the graphics state.
            val draw = "q $w 0 0 $h 0 0 cm /P Do Q"
            obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $w $h] /Resources << /XObject << /P ${n + 1} 0 R >> >> /Contents ${n + 2} 0 R >>".toByteArray())
            // The JPEG bytes go into the stream unchanged; DCTDecode tells readers they are JPEG
            // data.
            obj("<< /Type /XObject /Subtype /Image /Width $w /Height $h /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length ${jpeg.size} >>\nstream\n".toByteArray() + jpeg + "\nendstream".toByteArray())
            obj("<< /Length ${draw.length} >>\nstream\n$draw\nendstream".toByteArray())
        }
        val xref = pdf.size()
        // Entry 0 is the mandatory free entry; the others follow in object order, each line padded
        // to a fixed width.
        pdf.write("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n".toByteArray())
        offsets.forEach { pdf.write("%010d 00000 n \n".format(it).toByteArray()) }
        // startxref gives the byte offset where the xref table begins, which readers use to find
        // the objects.
        pdf.write("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n".toByteArray())
        pdf.writeTo(out)
    }
}
