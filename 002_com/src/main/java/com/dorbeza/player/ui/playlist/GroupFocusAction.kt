/*
 * Marks the group as focused in shared state, then runs the follow-up action, which therefore sees
 * the new value.
 */
package com.dorbeza.player.ui.playlist

import androidx.compose.runtime.MutableState

internal class GroupFocusAction(
    private val group: String,
    private val onFocusReady: () -> Unit,
    private val focusedGroup: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        focusedGroup.value = group
        onFocusReady()
    }
}
