/*
 * Robolectric shadows for PdfRenderer and its Page that load the whole file into Apache PDFBox
 * when the renderer is built, then draw pages with PDFBox's renderer. Each Page shadow takes the
 * document from its renderer's shadow through Shadow.extract. Pages therefore work only while the
 * renderer's document is open. Closing the renderer closes the PDDocument, while closing a page
 * does nothing.
 */
package com.fennorio

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import java.awt.image.BufferedImage
import java.io.FileInputStream

/**
 * Stands in for PdfRenderer's native PDF engine, which Robolectric lacks: Apache PDFBox reads the
 * document and draws its pages onto the app's bitmaps.
 */
@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject
    private lateinit var renderer: PdfRenderer
    private lateinit var document: PDDocument

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        // Reads everything behind the descriptor into memory and parses it at once.
        document = Loader.loadPDF(FileInputStream(input.fileDescriptor).readBytes())
    }

    @Implementation
    protected fun getPageCount(): Int = document.numberOfPages

    /**
     * Page's constructor is not public, so it is called through reflection; that makes the Page
     * shadow's constructor run with this renderer and index.
     */
    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page =
        PdfRenderer.Page::class.java.getDeclaredConstructor(PdfRenderer::class.java, Int::class.javaPrimitiveType)
            .apply { isAccessible = true }.newInstance(renderer, index)

    @Implementation
    protected fun close() = document.close()

    @Implements(PdfRenderer.Page::class)
    class ShadowPage {
        private lateinit var document: PDDocument
        private var index = 0
        // Read from the document on each access, so sizes always match the current page.
        private val box get() = document.getPage(index).cropBox

        @Implementation
        protected fun __constructor__(renderer: PdfRenderer, index: Int) {
            document = Shadow.extract<ShadowPdfRenderer>(renderer).document
            this.index = index
        }

        /** In points (1/72 inch), as the device gives them. */
        @Implementation
        protected fun getWidth(): Int = box.width.toInt()

        @Implementation
        protected fun getHeight(): Int = box.height.toInt()

        /** Draws the page scaled to the whole bitmap, over what the bitmap holds already. */
        @Implementation
        protected fun render(bitmap: Bitmap, clip: Rect?, transform: Matrix?, mode: Int) {
            val (w, h) = bitmap.width to bitmap.height
            // The bitmap's current pixels are copied into the image first, so the page is drawn on
            // top of them.
            val pixels = IntArray(w * h).also { bitmap.getPixels(it, 0, w, 0, 0, w, h) }
            val image = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB).apply { setRGB(0, 0, w, h, pixels, 0, w) }
            val graphics = image.createGraphics()
            // The scale factors stretch the page to fill the bitmap: a 72 × 108 pt page on a 160 ×
            // 240 bitmap is scaled by about 2.22 on both axes.
            PDFRenderer(document).renderPageToGraphics(index, graphics, w / box.width, h / box.height)
            graphics.dispose()
            // The result is copied back into the app's bitmap.
            image.getRGB(0, 0, w, h, pixels, 0, w)
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h)
        }

        @Implementation
        protected fun close() {}
    }
}
