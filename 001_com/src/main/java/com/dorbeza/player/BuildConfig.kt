package com.dorbeza.player

/**
 * Build constants of the desktop build. The entitlement base URL is only the default: the
 * "entitlement_base_url" setting replaces it when set.
 */
object BuildConfig {
    const val DEBUG: Boolean = false
    const val ENTITLEMENT_BASE_URL: String = "https://entitlements.player-portal.example"
}
