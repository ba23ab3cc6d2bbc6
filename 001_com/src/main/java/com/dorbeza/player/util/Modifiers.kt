/*
 * Turns horizontal pointer drags into scroll deltas on a LazyListState, so a mouse or trackpad can
 * drag-scroll a lazy list.
 */
package com.dorbeza.player.util

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.input.pointer.pointerInput
import kotlinx.coroutines.launch

/**
 * Adds horizontal drag-scroll support for mouse/trackpad.
 */
fun Modifier.horizontalMouseDrag(listState: LazyListState): Modifier = composed {
    // The scope is tied to the composition, so its scroll jobs are cancelled once this modifier
    // leaves it.
    val coroutineScope = rememberCoroutineScope()
    pointerInput(Unit) {
        // Each change is consumed so that parent gesture handlers do not also act on the same
        // drag.
        detectHorizontalDragGestures { change, dragAmount ->
            change.consume()
            // Dragging right moves the content right, so scroll backwards.
            coroutineScope.launch { listState.dispatchRawDelta(-dragAmount) }
        }
    }
}
