/*
 * Index-based key lookup that applies key to items[index]; out-of-range indexes throw.
 */
package com.dorbeza.player.ui.localmedia

private class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
