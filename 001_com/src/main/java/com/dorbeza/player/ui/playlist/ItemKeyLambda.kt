/*
 * Maps a list index to the key that key gives for that item.
 */
package com.dorbeza.player.ui.playlist

private class ItemKeyLambda(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
