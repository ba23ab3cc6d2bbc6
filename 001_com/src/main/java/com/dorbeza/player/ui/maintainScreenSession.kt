package com.dorbeza.player.ui

import com.dorbeza.player.data.entitlements.EntitlementManager
import com.dorbeza.player.data.entitlements.PremiumFeature
import kotlinx.coroutines.delay

/**
 * Keeps [feature]'s session while its screen shows: maintainSession, once a second, renews it as
 * its grant runs down. Once the service no longer grants it, [onEnded] leaves the screen; the
 * manager has shown its own notices by then (the plan prompt, the connection notice).
 */
internal suspend fun maintainScreenSession(entitlements: EntitlementManager, feature: PremiumFeature, onEnded: () -> Unit) {
    while (entitlements.maintainSession(feature)) delay(1_000)
    onEnded()
}
