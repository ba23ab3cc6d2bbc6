/*
 * Draws a scrollable settings page in Compose from the view model's uiState and playlists flows.
 * Four pieces of local state choose which dialog sits over the page: a pending confirmation, plan
 * access, parental controls and diagnostics. While any of them is set, the screen's back handler
 * is off, so a back press goes to the open dialog instead of leaving. The destructive data actions
 * go through one confirmation dialog keyed by a string, and focus returns to the button that
 * opened it. Two private helpers give switches and text buttons a visible amber border when they
 * have focus.
 */
package com.dorbeza.player.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import dorbeza.app.generated.resources.Res
import dorbeza.app.generated.resources.local_diagnostics_title
import dorbeza.app.generated.resources.parental_controls_title
import dorbeza.app.generated.resources.parental_enable
import dorbeza.app.generated.resources.parental_groups_hint
import dorbeza.app.generated.resources.parental_lock_now
import dorbeza.app.generated.resources.parental_unlock

import com.dorbeza.player.ui.components.PlanAccessDialog
import com.dorbeza.player.ui.components.SectionTitle
import com.dorbeza.player.ui.theme.CinemaAmber
import com.dorbeza.player.util.BackHandler
import com.dorbeza.player.util.ServiceLocator
import com.dorbeza.player.viewmodel.AppViewModel

import kotlinx.coroutines.launch

import org.jetbrains.compose.resources.stringResource

/**
 * Each toggle, text field and button sends its change straight to AppViewModel. The screen itself
 * only keeps which dialog is open and the focus requesters used to move focus between the page and
 * its dialogs.
 */
@Composable
fun SettingsScreen(
    viewModel: AppViewModel,
    onBack: () -> Unit,
    onPreviewUpdate: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val uiState by viewModel.uiState.collectAsState()
    val playlists by viewModel.playlists.collectAsState()
    // A null value means no confirmation is showing. "playlists" selects the delete-all dialog,
    // and any other value selects the clear-history dialog. Only "recent" is ever set here.
    var confirmation by remember { mutableStateOf<String?>(null) }
    var showAccess by remember { mutableStateOf(false) }
    var showParental by remember { mutableStateOf(false) }
    var showDiagnostics by remember { mutableStateOf(false) }
    // The first two requesters are attached to the Data buttons and the third to the dialog's
    // Cancel button. They let focus move into the dialog when it opens and back to the right
    // button when it closes.
    val deleteFocus = remember { FocusRequester() }
    val recentFocus = remember { FocusRequester() }
    val cancelFocus = remember { FocusRequester() }
    // With every dialog flag cleared, back calls onBack. If, for example, showParental is true,
    // this handler is disabled and the dialog's onDismissRequest receives the back press instead.
    BackHandler(
        enabled = confirmation == null && !showAccess && !showParental && !showDiagnostics,
        onBack = onBack,
    )
    if (showParental) {
        ParentalControlsDialog(
            pinSet = uiState.parentalPinSet,
            categories = uiState.parentalGroups,
            onSubmit = viewModel::manageParentalAccess,
            onDismiss = { showParental = false },
        )
    }
    if (showDiagnostics) {
        // The remember call sits inside the if branch, so the summary is read once each time the
        // dialog opens and read again when it is reopened. A null summary shows the fallback
        // sentence.
        val report = remember { ServiceLocator.platformServices.localDiagnosticsSummary() }
        AlertDialog(
            onDismissRequest = { showDiagnostics = false },
            confirmButton = { TextButton(onClick = { showDiagnostics = false }) { Text("Close") } },
            title = { Text(stringResource(Res.string.local_diagnostics_title)) },
            text = { Text(report ?: "No recent crash or low-memory exit was recorded on this device.") },
        )
    }
    confirmation?.let { action ->
        fun dismiss() {
            confirmation = null
            runCatching { (if (action == "playlists") deleteFocus else recentFocus).requestFocus() }
        }
        // The confirm click checks confirmation again, so a click after the dialog has been
        // cleared does nothing. It also dismisses before calling the view model. The title count
        // is read from the current playlists list: with 3 saved playlists it reads "Delete 3 saved
        // playlists?".
        AlertDialog(
            onDismissRequest = { dismiss() },
            title = { Text(if (action == "playlists") "Delete ${playlists.size} saved playlists?" else "Clear recent history?") },
            text = { Text(if (action == "playlists") {
                "Removes all saved playlists, channels, guide data, favourites, and their recording schedules, series rules and recording entries. Recording files, watch progress and recent history remain. This cannot be undone."
            } else {
                "Removes the recent history list. Playlists, favourites, recording files and watch progress remain. This cannot be undone."
            }) },
            confirmButton = {
                TextButton(onClick = { confirmation?.let { dismiss(); if (action == "playlists") viewModel.deleteAllPlaylists() else viewModel.clearRecent() } }) {
                    Text(if (action == "playlists") "Delete playlists" else "Clear history")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { dismiss() },
                    modifier = Modifier.focusRequester(cancelFocus),
                ) { Text("Cancel") }
            },
        )
        // Keyed on the action, this runs when the dialog first appears. It puts initial focus on
        // Cancel rather than on the destructive button.
        LaunchedEffect(action) { cancelFocus.requestFocus() }
    }
    // The dialog's only callback clears the flag, which both closes it and re-enables the back
    // handler.
    if (showAccess) PlanAccessDialog { showAccess = false }
    Surface(
        modifier = modifier.fillMaxSize(),
        color = CinemaAmber.Background,
        contentColor = CinemaAmber.TextPrimary,
    ) {
        // Padding comes after verticalScroll, so the 20dp inset scrolls along with the content
        // instead of staying fixed around the viewport.
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, null) }
                Text("Settings", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            }
            SettingsAction(stringResource(Res.string.parental_controls_title)) { showParental = true }
            // Lock now appears only while uiState reports parental access as unlocked. Calling
            // relockParentalAccess then hides this button on the next state emission.
            if (uiState.parentalUnlocked) {
                SettingsAction(stringResource(Res.string.parental_lock_now), viewModel::relockParentalAccess)
            }
            SettingsAction(stringResource(Res.string.local_diagnostics_title)) { showDiagnostics = true }
            SectionTitle("Theme")
            Text("Neon Electric", color = CinemaAmber.TextPrimary)
            Text(
                "DorbeZa always opens on Home. Use Continue watching there to resume your last programme.",
                color = MaterialTheme.colorScheme.secondary,
                style = MaterialTheme.typography.bodySmall,
            )
            SettingSwitch("Hardware decoding", uiState.hardwareDecoding, viewModel::setHardwareDecoding)
            // The frame-rate switch appears only when portalPlatform() returns exactly "android".
            if (ServiceLocator.platformServices.portalPlatform() == "android") {
                SettingSwitch(
                    "Match video frame rate when seamless",
                    uiState.frameRateMatching,
                    viewModel::setFrameRateMatching,
                )
            }
            SettingSwitch(
                "Use external player for movies and shows",
                uiState.externalPlayerForVod,
                viewModel::setExternalPlayerForVod,
            )
            Text(
                "Live TV stays in DorbeZa. Your device will offer compatible external players for VOD.",
                color = MaterialTheme.colorScheme.secondary,
                style = MaterialTheme.typography.bodySmall,
            )
            // A stored user agent equal to "IPTVSmartersPro" is shown as an empty field, so the
            // Default placeholder appears. Every edit, including clearing the field, goes to
            // setUserAgent as typed.
            OutlinedTextField(
                value = uiState.userAgent.takeUnless { it == "IPTVSmartersPro" }.orEmpty(),
                onValueChange = viewModel::setUserAgent,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Custom user agent") },
                placeholder = { Text("Default") },
                supportingText = { Text("Leave empty to use the default user agent.") },
            )
            SectionTitle("Device")
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceVariant,
                ),
            ) {
                Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("DorbeZa Device ID", fontWeight = FontWeight.Bold)
                    // The Device ID value is deviceMacAddress from uiState, shown as is.
                    Text(uiState.deviceMacAddress, style = MaterialTheme.typography.headlineSmall)
                    Text(
                        "Use this address in the DorbeZa portal to assign a playlist to this installation.",
                        color = MaterialTheme.colorScheme.secondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            Button(onClick = { viewModel.syncPortal() }, modifier = Modifier.fillMaxWidth()) { Text("Sync playlist from portal") }
            Button(onClick = { showAccess = true }, modifier = Modifier.fillMaxWidth()) { Text("Plan, sync & support") }
            Text("DorbeZa 1.9.6 • Build 230")
            Text(
                "What changed: Safer Android backups and bounded playback retries.",
                style = MaterialTheme.typography.bodySmall,
            )
            SectionTitle("Data")
            Button(
                onClick = { confirmation = "recent" },
                modifier = Modifier.fillMaxWidth().focusRequester(recentFocus),
            ) { Text("Clear recent history") }
            // The button is disabled with no saved playlists or while loading. So the "playlists"
            // confirmation can only open when there is at least one playlist to count.
            Button(
                onClick = { confirmation = "playlists" },
                modifier = Modifier.fillMaxWidth().focusRequester(deleteFocus),
                enabled = playlists.isNotEmpty() && !uiState.loading,
            ) { Text("Delete all saved playlists") }
            Text(
                "DorbeZa does not provide channels or media content. Add only streams you own, created, or are legally authorised to watch.",
                color = MaterialTheme.colorScheme.secondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Collects a PIN and a list of locked groups, then awaits onSubmit. The dialog stays open until
 * onSubmit returns null. The remembered fields are set from categories when the dialog first
 * composes, so later changes to categories do not reach an open dialog.
 */
@Composable
private fun ParentalControlsDialog(
    pinSet: Boolean,
    categories: Set<String>,
    onSubmit: suspend (String, Set<String>) -> String?,
    onDismiss: () -> Unit,
) {
    var pin by remember { mutableStateOf("") }
    // The groups appear sorted, one per line. For example, {"Kids", "Adult"} becomes
    // "Adult\nKids".
    var groups by remember { mutableStateOf(categories.sorted().joinToString("\n")) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // While busy is true, both buttons are disabled and outside dismissal is ignored. Each line of
    // the text is trimmed, blank lines are dropped and duplicates collapse. For example, " News
    // \n\nNews\nSports" is sent as {"News", "Sports"}.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        confirmButton = {
            TextButton(
                enabled = !busy,
                onClick = {
                    busy = true
                    scope.launch {
                        // A null result means the request succeeded; otherwise it is the message to show.
                        error = onSubmit(pin, groups.lines().map { it.trim() }.filter { it.isNotEmpty() }.toSet())
                        // busy is cleared before closing, so a returned message leaves the dialog
                        // open, with its buttons enabled again, to show the error below the
                        // fields.
                        busy = false
                        if (error == null) onDismiss()
                    }
                },
            ) {
                // The confirm label depends on pinSet: unlock when a PIN already exists, enable
                // otherwise.
                Text(stringResource(if (pinSet) Res.string.parental_unlock else Res.string.parental_enable))
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !busy) { Text("Cancel") } },
        title = { Text(stringResource(Res.string.parental_controls_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Input keeps only ASCII digits and at most 8 of them, so "12a34 56789" becomes
                // "12345678". Any edit also clears the last error.
                OutlinedTextField(
                    value = pin,
                    onValueChange = { pin = it.filter { c -> c in '0'..'9' }.take(8); error = null },
                    label = { Text("PIN") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                )
                // maxLines limits the field's visible height to three lines, not the number of
                // groups. Longer lists scroll inside the field.
                OutlinedTextField(
                    value = groups,
                    onValueChange = { groups = it },
                    label = { Text("Locked groups") },
                    maxLines = 3,
                )
                Text(stringResource(Res.string.parental_groups_hint))
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
    )
}

/**
 * Shows a full-width row with the title on the left and the switch on the right. Focus on the
 * switch draws a 2dp amber pill border. Unfocused, the border is 0dp and transparent, so the
 * layout size does not depend on focus.
 */
@Composable
private fun SettingSwitch(title: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    var focused by remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
        Text(title)
        Switch(
            checked,
            onCheckedChange,
            modifier = Modifier
                .onFocusChanged { focused = it.isFocused }
                .border(
                    width = if (focused) 2.dp else 0.dp,
                    color = if (focused) CinemaAmber.Amber else Color.Transparent,
                    shape = RoundedCornerShape(50),
                ),
        )
    }
}

/**
 * Shows a text button that, on focus, fills with the selected colour, gains a 2dp amber border and
 * turns its label from amber to the primary text colour. Both the background and the border use
 * the same 8dp rounded shape.
 */
@Composable
private fun SettingsAction(label: String, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(8.dp)
    TextButton(
        modifier = Modifier
            .onFocusChanged { focused = it.isFocused }
            .background(if (focused) CinemaAmber.Selected else Color.Transparent, shape)
            .border(
                width = if (focused) 2.dp else 0.dp,
                color = if (focused) CinemaAmber.Amber else Color.Transparent,
                shape = shape,
            ),
        onClick = onClick,
    ) {
        Text(label, color = if (focused) CinemaAmber.TextPrimary else CinemaAmber.Amber)
    }
}
