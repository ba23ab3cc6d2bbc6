/*
 * A callable holder that asks the given FocusRequester for focus each time it is invoked.
 */
package com.dorbeza.player.ui.player

import androidx.compose.ui.focus.FocusRequester

private class RetryFocusEffect(private val retryFocus: FocusRequester) {
    operator fun invoke() {
        retryFocus.requestFocus()
    }
}
