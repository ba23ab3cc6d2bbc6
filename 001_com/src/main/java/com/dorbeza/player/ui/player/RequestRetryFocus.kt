/*
 * Requests retry focus at once; any exception reaches the calling coroutine.
 */
package com.dorbeza.player.ui.player

import androidx.compose.ui.focus.FocusRequester

private suspend fun requestRetryFocus(retryFocus: FocusRequester) {
    retryFocus.requestFocus()
}
