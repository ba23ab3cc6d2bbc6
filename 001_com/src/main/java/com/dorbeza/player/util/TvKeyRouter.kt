package com.dorbeza.player.util

/**
 * Routes D-pad LEFT/CENTER presses to whichever handler was registered last for each key.
 *
 * Each owner registers / unregisters its handlers with this router. Only one handler per key
 * is kept. A clear call only takes effect for the owner that registered the current handler,
 * so a stale owner cannot remove a newer owner's handler.
 */
object TvKeyRouter {

    private var leftOwner: Any? = null
    private var leftHandler: (() -> Unit)? = null

    private var centerOwner: Any? = null
    private var centerHandler: (() -> Unit)? = null

    fun registerLeft(owner: Any, handler: () -> Unit) {
        leftOwner = owner
        leftHandler = handler
    }

    fun clearLeft(owner: Any) {
        // Compared by identity, not equals, so only the exact object that registered can clear; a
        // stale owner leaves a newer owner's handler in place.
        if (leftOwner === owner) {
            leftOwner = null
            leftHandler = null
        }
    }

    fun routeLeft(): Boolean {
        // Returns false when nothing is registered so the caller can treat the key as unhandled.
        val h = leftHandler ?: return false
        h()
        return true
    }

    fun registerCenter(owner: Any, handler: () -> Unit) {
        centerOwner = owner
        centerHandler = handler
    }

    fun clearCenter(owner: Any) {
        if (centerOwner === owner) {
            centerOwner = null
            centerHandler = null
        }
    }

    fun routeCenter(): Boolean {
        val h = centerHandler ?: return false
        h()
        return true
    }
}
