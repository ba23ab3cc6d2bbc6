/*
 * Suspends until portalWake delivers a signal, which non-silent portal syncs send.
 */
package com.dorbeza.player.viewmodel

internal suspend fun AppViewModel.awaitPortalWake() {
    portalWake.receive()
}
