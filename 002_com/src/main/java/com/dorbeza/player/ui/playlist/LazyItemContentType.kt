/*
 * Turns a lazy-list index into the content type of the item there.
 */
package com.dorbeza.player.ui.playlist

internal class LazyItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
