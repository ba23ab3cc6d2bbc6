/*
 * Coroutine-scope extension that moves focus to the node bound to the given requester.
 */
package com.dorbeza.player.ui.playlist

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

internal fun CoroutineScope.requestChannelFocusEffect(channelFocusRequester: FocusRequester) {
    // Focus request failures are ignored
    runCatching {
        // requestFocus throws if the requester is not yet attached to a node.
        channelFocusRequester.requestFocus()
    }
}
