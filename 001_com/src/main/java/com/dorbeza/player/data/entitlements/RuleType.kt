package com.dorbeza.player.data.entitlements

/**
 * How a feature is limited: locked outright, by a count of uses, or by seconds of use.
 */
enum class RuleType {
    LOCKED,
    TEASER_COUNT,
    TEASER_DURATION,
}
