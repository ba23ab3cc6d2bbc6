package com.dorbeza.player

/**
 * Build constants of the desktop build. The entitlement base URL is only the default: the system
 * property "dorbeza.entitlementBaseUrl" and, above it, the "entitlement_base_url" setting replace
 * it.
 */
object BuildConfig {
    const val DEBUG: Boolean = false
    val ENTITLEMENT_BASE_URL: String =
        System.getProperty("dorbeza.entitlementBaseUrl")?.takeIf(String::isNotBlank)
            ?: "https://entitlements.player-portal.example"
}
