package com.dorbeza.player.util

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState

/**
 * Routes the desktop back key (Escape, see Main) to the back handlers on screen. The handler
 * registered last is asked first, so an inner screen or dialog goes before the one below it.
 */
object DesktopBackDispatcher {
    private val handlers = mutableListOf<BackCallback>()

    /** Lets the last registered enabled handler act; false when none is enabled. */
    fun onBackPressed(): Boolean {
        val handler = synchronized(handlers) { handlers.lastOrNull { it.enabled() } } ?: return false
        handler.onBack()
        return true
    }

    internal fun register(callback: BackCallback) {
        synchronized(handlers) { handlers += callback }
    }

    internal fun unregister(callback: BackCallback) {
        synchronized(handlers) { handlers -= callback }
    }

    internal class BackCallback(val enabled: () -> Boolean, val onBack: () -> Unit)
}

/**
 * Calls [onBack] on the desktop back key while [enabled] and in composition; the latest values of
 * both are used.
 */
@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    val currentEnabled by rememberUpdatedState(enabled)
    val currentOnBack by rememberUpdatedState(onBack)
    val callback = remember { DesktopBackDispatcher.BackCallback({ currentEnabled }, { currentOnBack() }) }
    DisposableEffect(callback) {
        DesktopBackDispatcher.register(callback)
        onDispose { DesktopBackDispatcher.unregister(callback) }
    }
}
