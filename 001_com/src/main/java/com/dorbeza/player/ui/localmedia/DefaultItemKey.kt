/*
 * Key function that returns null for every item it receives.
 */
package com.dorbeza.player.ui.localmedia

private object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        return null
    }
}
