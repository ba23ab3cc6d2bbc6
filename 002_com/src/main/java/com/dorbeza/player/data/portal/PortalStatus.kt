/*
 * Holds a portal's reported state: activation, online status, message, playlist refresh, trial and
 * release details; only ok, enabled, activated, online and message must be supplied.
 */
package com.dorbeza.player.data.portal

data class PortalStatus(
    val ok: Boolean,
    val enabled: Boolean,
    val activated: Boolean,
    val activatedAt: String? = null,
    val online: Boolean,
    val message: String?,
    val playlistRefreshAvailable: Boolean = false,
    val playlistRefreshRequestedAt: String? = null,
    val trialDaysRemaining: Int? = null,
    val trialExpiresAt: String? = null,
    val trialPolicyDays: Int? = null,
    val canonicalMac: String? = null,
    val websiteReleaseVersion: String? = null,
    val websiteReleaseCode: Int? = null,
)
