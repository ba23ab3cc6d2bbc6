/*
 * Begins a photo frame session and opens the local media screen only when beginSession returns
 * true.
 */
package com.dorbeza.player.ui

import androidx.compose.runtime.MutableState
import com.dorbeza.player.data.entitlements.EntitlementManager
import com.dorbeza.player.data.entitlements.PremiumFeature

internal suspend fun unlockPhotoFrame(entitlements: EntitlementManager, screen: MutableState<Screen>) {
    if (entitlements.beginSession(PremiumFeature.PHOTO_FRAME)) {
        screen.value = Screen.LocalMedia
    }
}
