/*
 * A no-argument callback that marks its group as focused and then runs onFocusReady.
 */
package com.dorbeza.player.ui.playlist

import androidx.compose.runtime.MutableState

private class GroupFocusAction(
    private val group: String,
    private val onFocusReady: () -> Unit,
    private val focusedGroup: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // This is set first, so the state already holds this group when onFocusReady runs.
        focusedGroup.value = group
        onFocusReady()
    }
}
