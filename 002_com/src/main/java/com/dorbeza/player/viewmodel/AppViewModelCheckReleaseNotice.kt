/*
 * Suspends until the platform update check reports a version, which may be null, and returns it.
 */
package com.dorbeza.player.viewmodel

import com.dorbeza.player.util.ServiceLocator
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

internal suspend fun checkReleaseNoticeVersion(): Int? = suspendCancellableCoroutine { continuation ->
    ServiceLocator.platformServices.checkPlayUpdate { version ->
        if (continuation.isActive) {
            continuation.resume(version)
        }
    }
}
