/*
 * Sends the PIN, and the group text split into trimmed, non-blank, unique lines, to onSubmit. A
 * null result means success and dismisses the form.
 */
package com.dorbeza.player.ui.settings

import androidx.compose.runtime.MutableState

internal suspend fun parentalControlsSubmit(
    onSubmit: suspend (pin: String, groups: Set<String>) -> String?,
    onDismiss: () -> Unit,
    pin: MutableState<String>,
    groups: MutableState<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    try {
        error.value = onSubmit(
            pin.value,
            groups.value
                .lineSequence()
                .map(String::trim)
                .filter(String::isNotBlank)
                .toSet()
        )
        if (error.value == null) {
            onDismiss()
        }
    } finally {
        // Runs even if onSubmit throws, so the form is never left busy.
        busy.value = false
    }
}
