/*
 * Builds the text and dialogs that tell the user about plan, trial and per-feature access.
 * accessSummary and allowanceDescription turn an EntitlementSnapshot into status strings.
 * PlanAccessDialog reads the state, checking and checked flows of the entitlement manager from
 * ServiceLocator and forces a refresh when it opens and on request. TrialSessionDialog is shown
 * only while the manager's sessionPrompt holds a feature, and it passes the user's choice back
 * through answerSession.
 */
package com.dorbeza.player.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dorbeza.player.data.entitlements.EntitlementSnapshot
import com.dorbeza.player.data.entitlements.PremiumFeature
import com.dorbeza.player.data.entitlements.RuleType
import com.dorbeza.player.util.ServiceLocator

import kotlinx.coroutines.launch

/**
 * The first matching branch wins, so order matters: a running check comes first, then an unchecked
 * state, then availability and enabled, and only then tier. With the defaults, a caller that
 * passes only a snapshot is treated as checked and idle. Example: tier "trial" with daysRemaining
 * 3, available and enabled, gives "Trial access • 3 days remaining". Any other tier string gives
 * "Activation required".
 */
fun accessSummary(
    state: EntitlementSnapshot,
    checking: Boolean = false,
    checked: Boolean = true,
): String = when {
    checking -> "Checking activation…"
    !checked -> "Checking access…"
    !state.available -> "Cannot verify connection. Connect to the internet and check again."
    !state.enabled -> "This device is disabled. Contact DorbeZa support."
    state.tier == "paid" -> "Activation verified • Paid access"
    state.tier == "expired" -> "Your trial has ended. Activation is required."
    state.tier == "trial" -> "Trial access • ${state.daysRemaining} days remaining"
    else -> "Activation required"
}

/**
 * The connection, disabled and expired cases return before any feature entry is read, so they
 * override every per-feature rule.
 */
fun allowanceDescription(
    state: EntitlementSnapshot,
    feature: PremiumFeature,
): String {
    if (!state.available) return "Cannot verify connection. Check your internet connection and retry."
    if (!state.enabled) return "Device disabled. Contact DorbeZa support."
    if (state.tier == "expired") return "Trial ended. Activate DorbeZa to continue."
    val entry = state.feature(feature)
    return when {
        // Unlimited, unlocked entries get a label that depends on tier. An unlimited entry that is
        // also locked falls through to the later branches.
        entry.unlimited && !entry.locked && state.tier == "trial" ->
            "Available throughout your trial"
        entry.unlimited && !entry.locked -> "Included with your plan"
        // Only the LOCKED rule type reports that Pro is required. An entry that is locked but has
        // another type ends in the used-allowance text.
        entry.type == RuleType.LOCKED -> "Requires DorbeZa Pro"
        // The dvr key is checked before the rule type, so DVR always counts recordings. Example:
        // remaining 2 and limit 5 on a TEASER_DURATION rule gives "2 of 5 trial seconds
        // remaining".
        entry.remaining > 0 && !entry.locked -> {
            val unit = when {
                feature.entitlementKey == "dvr" -> "recordings"
                entry.type == RuleType.TEASER_DURATION -> "seconds"
                else -> "sessions"
            }
            "${entry.remaining} of ${entry.limit} trial $unit remaining"
        }
        else -> "Trial allowance used • ${entry.used} of ${entry.limit} used"
    }
}

@Composable
fun PlanAccessDialog(
    onDismiss: () -> Unit,
) {
    val manager = ServiceLocator.entitlements
    val state by manager.state.collectAsState()
    val checking by manager.checking.collectAsState()
    val checked by manager.checked.collectAsState()
    val scope = rememberCoroutineScope()
    // The Unit key runs this once each time the dialog enters composition, so every opening forces
    // a refresh.
    LaunchedEffect(Unit) { manager.refresh(true) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Plan and activation") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(accessSummary(state, checking, checked))
                // The trial end line is shown only for a non-blank value, and the string is
                // printed as stored.
                state.trialExpiresAt.takeIf(String::isNotBlank)
                    ?.let { Text("Trial end: $it") }
                // Only these four features are listed, in this order.
                listOf(
                    PremiumFeature.SEARCH,
                    PremiumFeature.MULTISCREEN,
                    PremiumFeature.DVR,
                    PremiumFeature.PHOTO_FRAME,
                ).forEach { feature ->
                    Text("${feature.title}: ${allowanceDescription(state, feature)}")
                }
                Text(
                    "Search query edits share one session. Leaving Search, leaving " +
                        "Multiscreen, or backgrounding the app ends that session. " +
                        "Returning starts another session. DVR uses one shared recording " +
                        "allowance, including series recordings. Movies and shows keep " +
                        "their usual trial access.",
                )
                Text(
                    "Opening the activation website does not confirm a purchase. " +
                        "Access changes only after server verification. All features " +
                        "require activation after trial expiry; saved data is preserved.",
                )
                // The button is disabled while a check runs, so it cannot start another refresh
                // until checking turns false. The launched refresh lives in this composition's
                // scope and is cancelled when the dialog leaves.
                TextButton(
                    enabled = !checking,
                    onClick = { scope.launch { manager.refresh(true) } },
                ) { Text("Check again") }
                TextButton(
                    onClick = { ServiceLocator.platformServices.openUrl("https://activation.example/activate/") },
                ) {
                    Text("Open activation website")
                }
            }
        },
        confirmButton = { TextButton(onDismiss) { Text("Close") } },
    )
}

@Composable
fun TrialSessionDialog() {
    val manager = ServiceLocator.entitlements
    val feature by manager.sessionPrompt.collectAsState()
    val state by manager.state.collectAsState()
    // Copying the delegated value into a local val lets the null check smart-cast it.
    val selected = feature
    if (selected != null) {
        // Dismissing, Cancel and confirm all call answerSession, and only confirm passes true.
        AlertDialog(
            onDismissRequest = { manager.answerSession(false) },
            title = { Text("Start ${selected.title}?") },
            text = {
                Text(
                    when (selected) {
                        // Each message begins with the feature's allowance text and then adds
                        // session rules. DVR and SEARCH have their own wording; every other
                        // feature gets the generic text with its title.
                        PremiumFeature.DVR ->
                            "${allowanceDescription(state, selected)}. Scheduling uses " +
                                "one recording allowance, shared by single and series " +
                                "recordings. Storage checks have passed; this does not " +
                                "guarantee the provider stream can record."
                        PremiumFeature.SEARCH ->
                            "${allowanceDescription(state, selected)}. Starting uses " +
                                "one session. Query edits share the Search session. " +
                                "Leaving Search or backgrounding the app ends the session."
                        else ->
                            "${allowanceDescription(state, selected)}. Starting uses " +
                                "one session. Leaving ${selected.title} or backgrounding " +
                                "the app ends the session."
                    },
                )
            },
            confirmButton = {
                TextButton(onClick = { manager.answerSession(true) }) {
                    Text(
                        when (selected) {
                            // Only DVR changes the confirm label.
                            PremiumFeature.DVR -> "Schedule recording"
                            else -> "Start session"
                        },
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = { manager.answerSession(false) }) { Text("Cancel") }
            },
        )
    }
}
