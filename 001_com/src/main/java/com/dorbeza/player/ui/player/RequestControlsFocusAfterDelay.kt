/*
 * Suspends 60 ms, then requests focus on the controls, ignoring any exception.
 */
package com.dorbeza.player.ui.player

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

private suspend fun requestControlsFocusAfterDelay(controlsFocusRequester: FocusRequester) {
    delay(60)
    runCatching { controlsFocusRequester.requestFocus() }
}
