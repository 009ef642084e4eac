/*
 * Applies pinch and drag gestures to a shared zoom factor and pan offset. Each event first sets
 * the scale, clamped to 1–5, and then derives pan limits from that new scale, so content never
 * slides past its edges.
 */
package com.fennorio.ui.screens

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.detectZoomFirst(
    scale: MutableFloatState,
    offset: MutableState<Offset>
) {
    detectTransformGestures { _, pan, zoom, _ ->
        scale.floatValue = (scale.floatValue * zoom).coerceIn(1f, 5f)
        // The limit is half the extra width: at scale 2 on a 1000px area it is ±500, and at scale
        // 1 it is 0.
        val actualMaxX = (size.width * (scale.floatValue - 1)) / 2f
        val actualMaxY = (size.height * (scale.floatValue - 1)) / 2f
        // Pan is scaled by the new zoom and then clamped, so zooming out pulls the offset back
        // inside.
        offset.value = Offset(
            x = (offset.value.x + pan.x * scale.floatValue).coerceIn(-actualMaxX, actualMaxX),
            y = (offset.value.y + pan.y * scale.floatValue).coerceIn(-actualMaxY, actualMaxY)
        )
    }
}
