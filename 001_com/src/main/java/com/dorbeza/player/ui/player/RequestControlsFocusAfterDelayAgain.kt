/*
 * Same as the delayed controls request: waits 60 ms, then requests focus, swallowing exceptions.
 */
package com.dorbeza.player.ui.player

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

private suspend fun requestControlsFocusAfterDelayAgain(controlsFocusRequester: FocusRequester) {
    delay(60)
    runCatching { controlsFocusRequester.requestFocus() }
}
