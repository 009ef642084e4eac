/*
 * Maps a list index to its item's key using key; an out-of-range index throws.
 */
package com.fennorio.ui.screens

class ItemKeyOf(
    private val key: (item: Any?) -> Any,
    private val items: List<Any?>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
