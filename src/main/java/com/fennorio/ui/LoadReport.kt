/*
 * Decodes the given file paths into bitmaps and publishes them as the current scanned images.
 * Missing files, failed decodes and exceptions are skipped.
 */
package com.fennorio.ui

import android.graphics.BitmapFactory
import java.io.File

fun AppViewModel.loadReport(images: List<String>) {
    val bitmaps = images.mapNotNull { path ->
        try {
            val file = File(path)
            if (file.exists()) {
                BitmapFactory.decodeFile(file.absolutePath)
            } else {
                null
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
    _currentScannedImages.value = bitmaps
    // An empty result leaves the last scanned image unchanged.
    if (bitmaps.isNotEmpty()) {
        _lastScannedImage.value = bitmaps.first()
    }
}
