/*
 * Key handler that records activity time on every event. On the key-down of a direction, centre or
 * Enter key while the overlay is closed, it opens the overlay and consumes the event.
 */
package com.dorbeza.player.ui.playlist

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

private class KeyActivityHandler(
    private val lastActivityTime: MutableState<Long>,
    private val overlayOpen: MutableState<Boolean>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // This is set before the checks, so key-ups and presses while the overlay is open still
        // count as activity.
        lastActivityTime.value = System.currentTimeMillis()
        // Only the first qualifying press returns true. Once overlayOpen is set, later presses
        // return false and are left to other handlers.
        return event.type == KeyEventType.KeyDown && !overlayOpen.value && (
            event.key == Key.DirectionLeft ||
                event.key == Key.DirectionRight ||
                event.key == Key.DirectionUp ||
                event.key == Key.DirectionDown ||
                event.key == Key.DirectionCenter ||
                event.key == Key.Enter
            ).also { if (it) overlayOpen.value = true }
    }
}
