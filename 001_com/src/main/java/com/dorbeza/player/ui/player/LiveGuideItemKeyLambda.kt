package com.dorbeza.player.ui.player

// Maps a list index to the item key produced by the supplied key function.
internal class LiveGuideItemKeyLambda(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Index must lie within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
