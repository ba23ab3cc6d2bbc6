/*
 * Key handler that stamps the current wall-clock time into shared state whenever any key event
 * arrives.
 */
package com.dorbeza.player.ui.playlist

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent

private class ActivityTimeResetHandler(
    private val lastActivityTime: MutableState<Long>
) : (KeyEvent) -> Boolean {
    override fun invoke(it: KeyEvent): Boolean {
        lastActivityTime.value = System.currentTimeMillis()
        // Returning false leaves the event unconsumed, so other key handlers still receive it.
        return false
    }
}
