/*
 * On television devices, handles key-down events so that a confirm key opens the USB drive until
 * any arrow key has been pressed, after which confirm keys are left to other handlers.
 * dialogNavigationStarted is shared state that the arrow keys set and this class never resets.
 */
package com.dorbeza.player.ui.localmedia

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.dorbeza.player.util.ServiceLocator

private class LocalMediaScreenKeyHandler(
    private val openUsbDrive: () -> Unit,
    private val dialogNavigationStarted: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // On other devices every event is passed on unhandled.
        if (!ServiceLocator.platformServices.isTelevisionDevice()) return false
        if (event.type != KeyEventType.KeyDown) return false

        // Direction keys mark that dialog navigation has started; confirm keys only open the drive before that.
        return when (event.key) {
            Key.DirectionUp, Key.DirectionDown, Key.DirectionLeft, Key.DirectionRight -> {
                dialogNavigationStarted.value = true
                // Returning false leaves the arrow event unconsumed.
                false
            }

            Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                if (!dialogNavigationStarted.value) {
                    openUsbDrive()
                    true
                } else {
                    false
                }
            }

            else -> false
        }
    }
}
