/*
 * Maps a list index to its item's content type; an out-of-range index throws.
 */
package com.fennorio.ui.screens

class ItemContentTypeOf(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
