/*
 * Requests channel-list focus only when the overlay is open and the left rail shows channels.
 */
package com.dorbeza.player.ui.playlist

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

fun focusChannelList(
    isOverlayOpen: MutableState<Boolean>,
    leftRailMode: MutableState<LeftRailMode>,
    channelFocusRequester: FocusRequester,
) {
    if (!isOverlayOpen.value || leftRailMode.value != LeftRailMode.Channels) return
    // Focus requests that throw are ignored.
    runCatching { channelFocusRequester.requestFocus() }
}
