/*
 * A key handler that refreshes the last-activity time on every key event. While the overlay is
 * closed, a direction, centre or Enter key press opens it. Only that opening press is consumed.
 */
package com.dorbeza.player.ui.playlist

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class OverlayKeyHandler(
    private val lastActivityTime: MutableState<Long>,
    private val overlayOpen: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        lastActivityTime.value = System.currentTimeMillis()
        // Key-up events, and any key while the overlay is open, return false so other handlers get
        // them. The timestamp was already updated above.
        if (event.type != KeyEventType.KeyDown || overlayOpen.value) return false

        return when (event.key) {
            Key.DirectionLeft,
            Key.DirectionRight,
            Key.DirectionUp,
            Key.DirectionDown,
            Key.DirectionCenter,
            Key.Enter,
            -> {
                // Returning true consumes the press. For example, DirectionDown with the overlay
                // closed opens it, and no other handler acts on that press.
                overlayOpen.value = true
                true
            }

            else -> false
        }
    }
}
