/*
 * Per-feature usage rule; the default is locked, with zero used, limit and remaining.
 */
package com.dorbeza.player.data.entitlements

data class FeatureEntitlement(
    val type: RuleType = RuleType.LOCKED,
    val locked: Boolean = true,
    val unlimited: Boolean = false,
    val used: Int = 0,
    val limit: Int = 0,
    val remaining: Int = 0,
)
