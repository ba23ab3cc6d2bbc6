/*
 * Switches to the local media screen only when beginSession accepts a photo frame session;
 * otherwise the screen stays unchanged.
 */
package com.dorbeza.player.ui

import androidx.compose.runtime.MutableState
import com.dorbeza.player.data.entitlements.EntitlementManager
import com.dorbeza.player.data.entitlements.PremiumFeature

private suspend fun startPhotoFrameSession(
    entitlements: EntitlementManager,
    screen: MutableState<Screen>
) {
    if (entitlements.beginSession(PremiumFeature.PHOTO_FRAME)) {
        screen.value = Screen.LocalMedia
    }
}
