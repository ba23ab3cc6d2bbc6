/*
 * Immutable value describing a portal's status; five fields must be given, and the rest default to
 * null, except the refresh flag, which defaults to false.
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
    val canonicalMac: String? = null
)
