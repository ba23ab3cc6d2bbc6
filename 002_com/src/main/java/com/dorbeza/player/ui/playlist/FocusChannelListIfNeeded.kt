/*
 * Asks the channel list to take focus only while the overlay is open and the left rail shows
 * channels.
 */
package com.dorbeza.player.ui.playlist

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

internal fun focusChannelListIfNeeded(
    overlayOpen: MutableState<Boolean>,
    leftRailMode: MutableState<LeftRailMode>,
    channelFocusRequester: FocusRequester,
) {
    if (overlayOpen.value && leftRailMode.value == LeftRailMode.Channels) {
        // runCatching drops any exception from requestFocus.
        runCatching { channelFocusRequester.requestFocus() }
    }
}
