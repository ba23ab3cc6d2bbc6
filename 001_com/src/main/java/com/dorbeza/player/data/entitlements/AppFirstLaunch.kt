package com.dorbeza.player.data.entitlements

import com.dorbeza.player.util.AppSettings

/**
 * Milliseconds of the first launch; the first call stores the current time and later calls
 * return that stored value.
 */
internal fun AppSettings.ensureAppFirstLaunchAt(): Long {
    val stored = getLong("app_first_launch_at", 0L)
    if (stored > 0L) return stored
    return System.currentTimeMillis().also { putLong("app_first_launch_at", it) }
}
