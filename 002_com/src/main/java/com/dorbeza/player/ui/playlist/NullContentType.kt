/*
 * A content-type function that returns null for every item, so all items share one type.
 */
package com.dorbeza.player.ui.playlist

internal object NullContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
