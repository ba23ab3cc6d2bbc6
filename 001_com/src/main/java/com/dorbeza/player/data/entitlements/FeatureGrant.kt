/*
 * Carries a seconds count for a feature grant, zero by default.
 */
package com.dorbeza.player.data.entitlements

data class FeatureGrant(
    val seconds: Int = 0,
)
