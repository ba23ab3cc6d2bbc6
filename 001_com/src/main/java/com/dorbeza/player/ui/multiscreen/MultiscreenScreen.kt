/*
 * Offers a list of multiscreen layouts and, once one is picked, shows a set of panels, each
 * playing one live channel through its own player. MultiscreenPlayer gives panel i the i-th live
 * channel of the view model's list and builds one player per panel inside a key on the layout, so
 * changing the layout recreates the players and every remembered value with them. The active
 * index, the failure flags and the expansion animation are shared through the panel lambda. The
 * layout is drawn from panelGroups, either as columns in a row or as rows in a column. The
 * multiscreen entitlement session is renewed while the screen shows and ended when it leaves
 * composition, and onBack runs once the session can no longer be kept.
 */
package com.dorbeza.player.ui.multiscreen

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorbeza.player.data.entitlements.PremiumFeature
import com.dorbeza.player.data.model.ChannelContentType
import com.dorbeza.player.ui.maintainScreenSession
import com.dorbeza.player.ui.player.DorbeZaPlayer
import com.dorbeza.player.ui.player.VideoPlayerView
import com.dorbeza.player.ui.player.rememberDorbeZaPlayer
import com.dorbeza.player.util.ServiceLocator
import com.dorbeza.player.viewmodel.AppViewModel
import kotlinx.coroutines.launch

/** The layouts to pick from; picking one asks [onPick] to start the session. */
@Composable
internal fun MultiscreenLayoutPicker(onPick: (MultiScreenLayout) -> Unit, onBack: () -> Unit) {
    Column(Modifier.fillMaxSize().padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row {
            TextButton(onClick = onBack) { Text("Back") }
            Text("Multiscreen", style = MaterialTheme.typography.headlineSmall)
        }
        // One card per layout, in declaration order; a click only hands the layout to onPick.
        MultiScreenLayout.entries.forEach { layout ->
            Card(onClick = { onPick(layout) }, modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    Text(layout.label, style = MaterialTheme.typography.titleMedium)
                    Text(layout.description)
                }
            }
        }
    }
}

/**
 * [layout]'s panels, each playing one live channel of the current list through its own player.
 * Only the active panel has sound; it can be expanded over the others. A panel whose stream fails
 * says so. Leaving ends the multiscreen session.
 */
@Composable
internal fun MultiscreenPlayer(vm: AppViewModel, layout: MultiScreenLayout, onBack: () -> Unit) {
    val uiState by vm.uiState.collectAsState()
    val channels by vm.channels.collectAsState()
    // Only live channels fill panels, in list order. With two live channels and a four-panel
    // layout, panels 2 and 3 get a null URL and name and show "No channel".
    val live = channels.filter { it.contentType == ChannelContentType.LIVE }
    val panels = List(layout.panelCount) { index ->
        live.getOrNull(index).let { MultiScreenPanelState(index, it?.streamUrl, it?.name, it?.groupTitle) }
    }
    // Keyed on the layout, so a new layout discards this block's players and state and rebuilds
    // them for the new panel count.
    key(layout) {
        // The loop always runs panelCount times, so the number of remembered players stays stable
        // within one layout.
        val players = List(layout.panelCount) { rememberDorbeZaPlayer(uiState.hardwareDecoding) }
        // Copied once so that the effects below, which start only once, and the panel lambdas all
        // keep using this first set of players.
        val allPlayers = remember { ArrayList(players) }
        val activePanelIndex = remember { mutableIntStateOf(layout.mainPanelIndex) }
        val activate = remember { ActivatePanelAction(allPlayers, activePanelIndex) }
        // One flag per panel, read by panel index; each panel's error listener gets its own index.
        val panelErrors = remember { mutableStateOf(List(layout.panelCount) { false }) }
        // Zero means collapsed; the weights below grow with this value.
        val expansion = remember { Animatable(0f) }
        val scope = rememberCoroutineScope()
        // Runs once per layout: the starting panel is activated first, then one error listener is
        // added to each player, and the listener and player pairs go to the disposer this effect
        // returns.
        DisposableEffect(Unit) {
            activate(activePanelIndex.intValue)
            ListenerDisposer(allPlayers.mapIndexed { index, player -> PanelErrorListener(panelErrors, index) to player }
                .onEach { (listener, player) -> player.addListener(listener) })
        }
        DisposableEffect(Unit) { PlayerDisposer(allPlayers, this) }
        // Ending the session on dispose covers every way out: the Back button, the session
        // lapsing, or a change of layout through the key.
        DisposableEffect(Unit) { onDispose { ServiceLocator.entitlements.endSession(PremiumFeature.MULTISCREEN) } }
        // Loops while the service keeps granting the feature, then calls onBack; the loop is
        // cancelled when this block leaves composition.
        LaunchedEffect(Unit) { maintainScreenSession(ServiceLocator.entitlements, PremiumFeature.MULTISCREEN, onBack) }
        // One effect per panel, keyed on its URL, so a player loads again only when the channel at
        // its index changes.
        panels.forEach { panel ->
            LaunchedEffect(panel.channelUrl) { panel.channelUrl?.let { allPlayers[panel.panelIndex].setMediaItem(it, uiState.userAgent) } }
        }
        // A container holding the active panel grows with the expansion, the others keep weight 1.
        val weight = { indices: List<Int> -> if (activePanelIndex.intValue in indices) 1f + 20f * expansion.value else 1f }
        // onExpand toggles the expansion: if it is already open, it snaps shut at once; otherwise
        // the expand animation runs in the screen's scope.
        val panel: @Composable (Modifier, Int) -> Unit = { modifier, index ->
            Panel(modifier, panels[index], allPlayers[index], index == activePanelIndex.intValue, panelErrors.value[index], expansion.value > 0f,
                onActivate = { activate(index) },
                onExpand = { scope.launch { if (expansion.value > 0f) expansion.snapTo(0f) else ExpandPanelAnimation(expansion).animate() } })
        }
        Column(Modifier.fillMaxSize()) {
            Row {
                TextButton(onClick = onBack) { Text("Back") }
                Text(layout.label, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 12.dp))
            }
            val groups = panelGroups(layout)
            // These two layouts place their groups side by side as columns; every other layout
            // stacks its groups as rows.
            if (layout == MultiScreenLayout.TWO_SIDE_BY_SIDE || layout == MultiScreenLayout.ONE_PLUS_TWO_RIGHT) {
                Row(Modifier.fillMaxSize()) {
                    groups.forEach { group ->
                        Column(Modifier.fillMaxHeight().weight(weight(group))) {
                            group.forEach { panel(Modifier.fillMaxWidth().weight(weight(listOf(it))), it) }
                        }
                    }
                }
            } else {
                Column(Modifier.fillMaxSize()) {
                    groups.forEach { group ->
                        Row(Modifier.fillMaxWidth().weight(weight(group))) {
                            // In FOUR_GRID with panel 3 active and fully expanded, the row [2, 3]
                            // weighs 21 against 1 for [0, 1], and within that row panel 3 weighs
                            // 21 against 1 for panel 2.
                            group.forEach { panel(Modifier.fillMaxHeight().weight(weight(listOf(it))), it) }
                        }
                    }
                }
            }
        }
    }
}

/** The panels of each row (or column) of [layout], in panel order. */
private fun panelGroups(layout: MultiScreenLayout): List<List<Int>> = when (layout) {
    // Each inner list is one row or column; panel 0 sits alone in the first group in every layout
    // except FOUR_GRID, where it shares the group with panel 1.
    MultiScreenLayout.TWO_SIDE_BY_SIDE, MultiScreenLayout.TWO_STACKED -> listOf(listOf(0), listOf(1))
    MultiScreenLayout.THREE_ONE_TOP -> listOf(listOf(0), listOf(1, 2, 3))
    MultiScreenLayout.THREE_ONE_BOTTOM, MultiScreenLayout.ONE_PLUS_TWO_RIGHT -> listOf(listOf(0), listOf(1, 2))
    MultiScreenLayout.FOUR_GRID -> listOf(listOf(0, 1), listOf(2, 3))
}

/**
 * The header button activates the panel, and only the active panel is bordered and offers Expand
 * or Collapse; a failure message sits above the video.
 */
@Composable
private fun Panel(
    modifier: Modifier,
    panel: MultiScreenPanelState,
    player: DorbeZaPlayer,
    active: Boolean,
    failed: Boolean,
    expanded: Boolean,
    onActivate: () -> Unit,
    onExpand: () -> Unit,
) {
    Column(modifier.padding(2.dp).then(if (active) Modifier.border(2.dp, MaterialTheme.colorScheme.primary) else Modifier)) {
        Row {
            TextButton(onClick = onActivate) {
                // Panels are numbered from 1 for display.
                Text("${panel.panelIndex + 1}: ${panel.channelName ?: "No channel"}${if (active) " (active)" else ""}")
            }
            if (active) TextButton(onClick = onExpand) { Text(if (expanded) "Collapse" else "Expand") }
        }
        if (failed) Text("This channel could not be played", color = MaterialTheme.colorScheme.error)
        Box(Modifier.fillMaxSize()) { VideoPlayerView(player, Modifier.fillMaxSize(), cropToFill = false) }
    }
}
