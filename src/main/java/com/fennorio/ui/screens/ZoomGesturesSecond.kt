/*
 * Turns transform gestures into a zoom factor held between 1 and 5 and a pan offset. The offset is
 * bounded by how far the scaled content overhangs its area, recomputed on every event after the
 * scale changes.
 */
package com.fennorio.ui.screens

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.detectZoomSecond(
    scale: MutableFloatState,
    offset: MutableState<Offset>
) {
    detectTransformGestures { centroid, pan, zoom, _ ->
        scale.floatValue = (scale.floatValue * zoom).coerceIn(1f, 5f)

        // The bound is half of size × (scale − 1); a 600px-high area at scale 3 allows ±600
        // vertically.
        val actualMaxX = (size.width * (scale.floatValue - 1)) / 2f
        val actualMaxY = (size.height * (scale.floatValue - 1)) / 2f
        // Clamping against the new bounds means a shrinking zoom also shrinks any existing offset
        // to fit.
        offset.value = Offset(
            x = (offset.value.x + pan.x * scale.floatValue).coerceIn(-actualMaxX, actualMaxX),
            y = (offset.value.y + pan.y * scale.floatValue).coerceIn(-actualMaxY, actualMaxY)
        )
    }
}
