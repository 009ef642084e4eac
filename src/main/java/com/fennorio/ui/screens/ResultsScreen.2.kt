package com.fennorio.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Divider
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.fennorio.ui.AppViewModel

@androidx.compose.runtime.Composable
fun ReportPageItem(
    pageCount: Int,
    bitmaps: State<List<android.graphics.Bitmap>>,
    urls: State<List<String>>,
    index: Int
) {
    // Each page item keeps its own zoom and pan across recompositions, starting at 1x with no
    // offset.
    val scale = remember { mutableFloatStateOf(1f) }
    val offset = remember { mutableStateOf(Offset.Zero) }
    val minHeightDp = 400.dp
    val maxHeightDp = 800.dp
    val modifier = Modifier
        .fillMaxWidth()
        .heightIn(min = minHeightDp, max = maxHeightDp)
        // Pinch to zoom and drag to pan the page
        .pointerInput(Unit) {
            // Keyed on Unit, so recomposition never restarts this handler; it writes into the
            // remembered state objects.
            detectTransformGestures { _, pan, zoom, _ ->
                scale.floatValue = scale.floatValue * zoom
                offset.value = offset.value + pan
            }
        }
        .then(Modifier.graphicsLayer(
            scaleX = scale.value,
            scaleY = scale.value,
            translationX = offset.value.x,
            translationY = offset.value.y
        ))

    // Decoded bitmaps take priority; urls is read only when bitmaps is empty, so index must be in
    // range for whichever list is used.
    if (bitmaps.value.isNotEmpty()) {
        Image(
            bitmap = bitmaps.value[index].asImageBitmap(),
            contentDescription = "Report Page ${index + 1}",
            modifier = modifier
        )
    } else {
        AsyncImage(
            model = urls.value[index],
            contentDescription = "Report Page ${index + 1}",
            modifier = modifier,
            contentScale = ContentScale.Fit
        )
    }
    // Dividers go only between pages: none after the last, none when there is a single page.
    if (index < pageCount - 1) {
        Divider(
            modifier = Modifier.padding(vertical = 16.dp),
            thickness = 2.dp,
            color = Color.Gray
        )
    }
}
