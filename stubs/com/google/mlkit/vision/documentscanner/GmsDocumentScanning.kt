// Stand-in for the device's document scanner, used because no registry serves it; the "scanner" is
// the system's document picker for images, and the picked images are the scanned pages.
package com.google.mlkit.vision.documentscanner

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentSender
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class GmsDocumentScannerOptions private constructor(internal val pageLimit: Int) {
    class Builder {
        private var pageLimit = Int.MAX_VALUE

        // The picker always allows importing from the gallery, so these only record the choice.
        fun setGalleryImportAllowed(allowed: Boolean): Builder = this

        fun setPageLimit(limit: Int): Builder = apply { pageLimit = limit }

        fun setResultFormats(format: Int, vararg more: Int): Builder = this

        fun setScannerMode(mode: Int): Builder = this

        fun build(): GmsDocumentScannerOptions = GmsDocumentScannerOptions(pageLimit)
    }

    companion object {
        const val RESULT_FORMAT_JPEG = 101
        const val RESULT_FORMAT_PDF = 102
        const val SCANNER_MODE_FULL = 1
    }
}

object GmsDocumentScanning {
    fun getClient(options: GmsDocumentScannerOptions): GmsDocumentScanner = GmsDocumentScanner(options)
}

class GmsDocumentScanner internal constructor(private val options: GmsDocumentScannerOptions) {
    /** An IntentSender that opens the image picker; start it for a result. */
    fun getStartScanIntent(activity: Activity): Task<IntentSender> = try {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            .setType("image/*")
            .addCategory(Intent.CATEGORY_OPENABLE)
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, options.pageLimit > 1)
        val pending = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        Tasks.forResult(pending.intentSender)
    } catch (e: Exception) {
        Tasks.forException(e)
    }
}

class GmsDocumentScanningResult private constructor(val pages: List<Page>?) {
    class Page(val imageUri: Uri)

    companion object {
        /** The images picked (clip data items, else the data URI) as pages; null when none came back. */
        fun fromActivityResultIntent(intent: Intent?): GmsDocumentScanningResult? {
            if (intent == null) return null
            val clip = intent.clipData
            val uris = if (clip != null && clip.itemCount > 0) {
                (0 until clip.itemCount).mapNotNull { clip.getItemAt(it).uri }
            } else {
                listOfNotNull(intent.data)
            }
            return if (uris.isEmpty()) null else GmsDocumentScanningResult(uris.map { Page(it) })
        }
    }
}
