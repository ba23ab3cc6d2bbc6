package com.dorbeza.player.data.entitlements

import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

/**
 * Refusal rules of the entitlement manager. The service's answers come through its transport
 * parameter and, as for every licence server here, never grant access.
 */
class EntitlementManagerTest {
    private val actions = mutableListOf<String>()
    private var reachable = true

    private val manager = EntitlementManager(
        transport = { action, _, _ ->
            actions += action
            check(reachable) { "offline" }
            JSONObject().put("tier", "expired").put("features", JSONObject())
        },
        confirmStart = { true },
    )

    @Test
    fun aRefusedOrUnreachableServiceOpensNoSession() = runBlocking {
        assertFalse(manager.beginSession(PremiumFeature.SEARCH))
        assertEquals(listOf("snapshot", "consume", "feature-locked-tap", "upsell-sheet-shown"), actions)
        assertEquals(PremiumFeature.SEARCH, manager.upsell.value)
        assertFalse(manager.sessionActive(PremiumFeature.SEARCH))
        assertFalse(manager.appAccessAllowed())

        // Out of reach, the last answer is dropped as well.
        reachable = false
        assertFalse(manager.beginSession(PremiumFeature.SEARCH))
        assertFalse(manager.state.value.available)
    }
}
