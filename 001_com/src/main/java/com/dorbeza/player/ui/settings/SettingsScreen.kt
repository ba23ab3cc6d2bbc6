/*
 * Renders the settings page and sends every change straight to AppViewModel, reading its uiState
 * and playlists flows as Compose state so the page redraws when they change. Two screen-local
 * flags control overlays: one string records which destructive action awaits confirmation, and one
 * boolean shows the plan-access dialog. While either overlay is open, the back handler is off so
 * that back closes the overlay instead of leaving the page. Focus requesters send focus to Cancel
 * when the confirmation opens and back to the button that opened it when it closes.
 */
package com.dorbeza.player.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.dorbeza.player.ui.components.PlanAccessDialog
import com.dorbeza.player.ui.components.SectionTitle
import com.dorbeza.player.ui.theme.ThemeMode
import com.dorbeza.player.util.BackHandler
import com.dorbeza.player.viewmodel.AppViewModel

/**
 * Stateless apart from its overlay flags and focus requesters; theme, decoding, player and
 * user-agent values all come from ui and are written back through viewModel setters.
 */
@Composable
fun SettingsScreen(
    viewModel: AppViewModel,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    val ui by viewModel.uiState.collectAsState()
    val playlists by viewModel.playlists.collectAsState()
    // Holds "playlists" or "recent" while the confirmation dialog is shown and null otherwise; any
    // value other than "playlists" is treated as the recent-history case.
    var confirmation by remember { mutableStateOf<String?>(null) }
    var planAccessOpen by remember { mutableStateOf(false) }
    val deleteFocus = remember { FocusRequester() }
    val recentFocus = remember { FocusRequester() }
    val confirmationSafeFocus = remember { FocusRequester() }
    // Disabled while a dialog is open so back dismisses the dialog through its own dismiss path
    // instead of also calling onBack.
    BackHandler(enabled = confirmation == null && !planAccessOpen, onBack = onBack)
    // Copies the state into a val so it can be smart-cast and captured by the dialog lambdas,
    // which keep the kind chosen at open time even after confirmation is reset.
    val pendingConfirmation = confirmation
    if (pendingConfirmation != null) {
        // Closes the dialog and returns focus to the button that opened it.
        fun closeConfirmation() {
            confirmation = null
            // FocusRequester.requestFocus throws if its modifier is not attached, for example when
            // the target button has left composition, so the failure is caught and the dialog
            // still closes.
            runCatching {
                (if (pendingConfirmation == "playlists") deleteFocus else recentFocus).requestFocus()
            }
        }
        AlertDialog(
            onDismissRequest = ::closeConfirmation,
            title = { Text(if (pendingConfirmation == "playlists") "Delete ${playlists.size} saved playlists?" else "Clear recent history?") },
            text = {
                Text(
                    if (pendingConfirmation == "playlists") {
                        "Removes all saved playlists, channels, guide data, favourites, and their recording schedules, series rules and recording entries. Recording files, watch progress and recent history remain. This cannot be undone."
                    } else {
                        "Removes the recent history list. Playlists, favourites, recording files and watch progress remain. This cannot be undone."
                    }
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (confirmation == null) return@TextButton
                        closeConfirmation()
                        if (pendingConfirmation == "playlists") viewModel.deleteAllPlaylists() else viewModel.clearRecent()
                    }
                ) { Text(if (pendingConfirmation == "playlists") "Delete playlists" else "Clear history") }
            },
            dismissButton = {
                TextButton(onClick = ::closeConfirmation, modifier = Modifier.focusRequester(confirmationSafeFocus)) {
                    Text("Cancel")
                }
            }
        )
        // Keyed on the dialog kind, so each time a confirmation opens, focus starts on Cancel
        // rather than on the destructive button.
        LaunchedEffect(pendingConfirmation) { confirmationSafeFocus.requestFocus() }
    }
    if (planAccessOpen) {
        // Dismissing only clears the flag, which also turns the back handler on again.
        PlanAccessDialog(onDismiss = { planAccessOpen = false })
    }
    Column(modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) }; Text("Settings", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold) }
        SectionTitle("Theme")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            ThemeMode.entries.forEach { mode ->
                FilterChip(
                    selected = ui.themeMode == mode,
                    onClick = { viewModel.setTheme(mode) },
                    label = { Text(mode.name.lowercase().replaceFirstChar { it.titlecase() }) }
                )
            }
        }
        Text("DorbeZa always opens on Home. Use Continue watching there to resume your last programme.", color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodySmall)
        SettingSwitch("Hardware decoding", ui.hardwareDecoding, viewModel::setHardwareDecoding)
        SettingSwitch("Use external player for movies and shows", ui.externalPlayerForVod, viewModel::setExternalPlayerForVod)
        Text("Live TV stays in DorbeZa. Android will offer compatible installed players for VOD.", color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodySmall)
        // Each keystroke is passed to setUserAgent, and the field shows whatever ui.userAgent
        // comes back, so the view model owns the text.
        OutlinedTextField(ui.userAgent, viewModel::setUserAgent, label = { Text("Player user-agent") }, modifier = Modifier.fillMaxWidth())
        SectionTitle("Device")
        Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)) {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("DorbeZa Device ID", fontWeight = FontWeight.Bold)
                Text(ui.deviceMacAddress, style = MaterialTheme.typography.headlineSmall)
                Text("Use this address in the DorbeZa portal to assign a playlist to this installation.", color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodySmall)
            }
        }
        Button(onClick = { viewModel.syncPortal() }, modifier = Modifier.fillMaxWidth()) { Text("Sync portal playlist") }
        Button(onClick = { planAccessOpen = true }, modifier = Modifier.fillMaxWidth()) { Text("Free version and Pro access") }
        Text("DorbeZa 1.9.3 \u2022 Build 210")
        Text("What changed: Home-first startup and one-click Continue watching.", style = MaterialTheme.typography.bodySmall)
        SectionTitle("Data")
        // The recentFocus requester lets closeConfirmation return focus here after the
        // recent-history dialog closes.
        Button(onClick = { confirmation = "recent" }, modifier = Modifier.fillMaxWidth().focusRequester(recentFocus)) { Text("Clear recent history") }
        // Disabled when no playlists are saved or while the view model reports loading, so
        // deletion cannot start during a load or with nothing to delete.
        Button(onClick = { confirmation = "playlists" }, enabled = playlists.isNotEmpty() && !ui.loading, modifier = Modifier.fillMaxWidth().focusRequester(deleteFocus)) { Text("Delete all saved playlists") }
        Text(
            "DorbeZa does not provide channels or media content. Add only streams you own, created, or are legally authorised to watch.",
            color = MaterialTheme.colorScheme.secondary,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * Shows a label and a switch on one full-width row; the switch reflects checked and reports each
 * toggle through onChecked without keeping state of its own.
 */
@Composable
private fun SettingSwitch(title: String, checked: Boolean, onChecked: (Boolean) -> Unit) =
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) { Text(title); Switch(checked = checked, onCheckedChange = onChecked) }
