// Stand-in for the PDFView of de.number42's pdfview library, which no registry here serves and
// which is a renderer: it only opens the named asset of the app and, on show(), puts that
// document on the view. It draws no pages.
package de.number42.pdfview

import android.content.Context
import android.util.AttributeSet
import android.view.View

class PDFView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private var opened: Pair<String, ByteArray>? = null
    /** The name and bytes of the document that the view shows, or null before show(). */
    var document: Pair<String, ByteArray>? = null
        private set

    /** Opens the asset; a missing one throws, as it would for the real view. */
    fun fromAsset(name: String): PDFView {
        opened = name to context.assets.open(name).use { it.readBytes() }
        return this
    }

    fun show() {
        document = opened
        invalidate()
    }
}
