/*
 * Key handler that opens the USB drive when a confirm key is pressed and reports the event as
 * consumed.
 */
package com.dorbeza.player.ui.localmedia

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

private class LocalMediaEnterKeyHandler(
    private val openUsbDrive: () -> Unit,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only key-down counts, so a press and its release don't both open the drive.
        if (event.type != KeyEventType.KeyDown) return false
        if (event.key !in listOf(Key.DirectionCenter, Key.Enter, Key.NumPadEnter)) return false

        openUsbDrive()
        return true
    }
}
