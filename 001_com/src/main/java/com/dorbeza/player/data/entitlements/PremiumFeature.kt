package com.dorbeza.player.data.entitlements

/**
 * Features behind the plan. [key] names the feature in requests and stored upsells,
 * [entitlementKey] its entry in the entitlement snapshot, [title] its name on screen.
 */
enum class PremiumFeature(val key: String, val entitlementKey: String, val title: String) {
    SEARCH("search", "search", "Search"),
    MULTISCREEN("multiscreen", "multiscreen", "Multiscreen"),
    DVR("dvr", "dvr", "DVR"),
    PHOTO_FRAME("photo_frame", "photo_frame", "Photo Frame"),
}
