// Stand-in for the generative AI client's content types, used because no registry serves the SDK.
package com.google.ai.client.generativeai.type

import android.graphics.Bitmap

/** One piece of a message: text or an image. */
interface Part

class TextPart(val text: String) : Part

class ImagePart(val image: Bitmap) : Part

/** A message sent to (role "user") or received from (role "model") the model. */
class Content(val role: String?, val parts: List<Part>) {
    class Builder(private val role: String? = "user") {
        private val parts = mutableListOf<Part>()

        fun text(text: String) {
            parts += TextPart(text)
        }

        fun image(image: Bitmap) {
            parts += ImagePart(image)
        }

        fun build(): Content = Content(role, parts.toList())
    }
}

/** Builds a [Content] with the parts added in [init], in order. */
fun content(role: String? = "user", init: Content.Builder.() -> Unit): Content =
    Content.Builder(role).apply(init).build()
