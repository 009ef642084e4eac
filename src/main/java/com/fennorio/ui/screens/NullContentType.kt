/*
 * Content-type function that returns null for every item.
 */
package com.fennorio.ui.screens

internal object NullContentType : Function1<Any?, Void?> {
    override fun invoke(p1: Any?): Void? {
        return null
    }
}
