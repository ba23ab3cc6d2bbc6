package com.dorbeza.player.data.entitlements

import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Session rules of the entitlement manager, with the service's answers given through its
 * transport parameter and a clock the test moves.
 */
class EntitlementManagerTest {
    private var now = 1_000L
    private val actions = mutableListOf<String>()
    private var snapshot = JSONObject()
    private var consumed = JSONObject()
    private var confirmed = false

    private val manager = EntitlementManager(
        transport = { action, _, _ -> actions += action; if (action == "snapshot") snapshot else consumed },
        confirmStart = { confirmed },
        clockSeconds = { now },
    )

    private fun answer(tier: String, type: RuleType, unlimited: Boolean) {
        snapshot = JSONObject().put("tier", tier).put(
            "features",
            JSONObject().put("search", JSONObject().put("type", type.name).put("locked", false).put("unlimited", unlimited).put("remaining", 4).put("limit", 5)),
        )
    }

    @Test
    fun sessionsFollowPlanConfirmationAndGrantExpiry() = runBlocking {
        answer("paid", RuleType.LOCKED, unlimited = true)
        assertTrue(manager.beginSession(PremiumFeature.SEARCH))
        assertFalse("consume" in actions, "an unlimited plan opens a session without consuming")
        manager.endSession(PremiumFeature.SEARCH)

        answer("trial", RuleType.TEASER_DURATION, unlimited = false)
        manager.refresh(force = true)
        assertFalse(manager.beginSession(PremiumFeature.SEARCH), "declined trial prompt")
        assertFalse("consume" in actions)

        confirmed = true
        consumed = JSONObject(snapshot.toString()).put("allowed", true).put("granted_seconds", 60).put("server_time", "100").put("grant_expires_at", "104")
        assertTrue(manager.beginSession(PremiumFeature.SEARCH))
        assertEquals(listOf("consume"), actions.filter { it == "consume" })
        now += 5
        assertFalse(manager.sessionActive(PremiumFeature.SEARCH), "the grant ends at its expiry, not after granted_seconds")

        consumed.put("grant_expires_at", "100")
        assertFalse(manager.beginSession(PremiumFeature.SEARCH), "a grant already expired at server time is refused")
    }
}
