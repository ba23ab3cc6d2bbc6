/*
 * Entitlement state for the device; unset fields default to an unknown tier that is unavailable
 * and has no features.
 */
package com.dorbeza.player.data.entitlements

data class EntitlementSnapshot(
    val tier: String = "unknown",
    val paidTier: String? = null,
    val trialStartedAt: String = "",
    val trialExpiresAt: String = "",
    val daysRemaining: Int = 0,
    val features: Map<String, FeatureEntitlement> = emptyMap(),
    val available: Boolean = false,
    val enabled: Boolean = true,
) {
    /**
     * Unknown keys fall back to the default, locked FeatureEntitlement.
     */
    fun feature(feature: PremiumFeature): FeatureEntitlement =
        features[feature.entitlementKey] ?: FeatureEntitlement()
}
