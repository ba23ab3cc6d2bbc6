/*
 * Records the time of every key event into shared state and returns false so other handlers still
 * receive the event.
 */
package com.dorbeza.player.ui.playlist

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent

internal class ActivityTimeKeyHandler(
    private val lastActivityTime: MutableState<Long>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        lastActivityTime.value = System.currentTimeMillis()
        return false
    }
}
