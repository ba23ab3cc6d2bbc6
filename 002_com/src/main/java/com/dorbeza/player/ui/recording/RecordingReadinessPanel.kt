/*
 * Renders a card that reports whether recording can proceed: allowance use against a fixed 10 GB
 * cap, the last storage test result, destination free space, precise-alarm access, entitlement
 * summary and an estimate of concurrent connections. Three pieces of local state drive it: the
 * storage result, a busy flag and the precise-scheduling flag. The storage result starts unknown
 * and is filled only by the test button's coroutine. The lifecycle observer re-reads alarm access
 * and clears the result on each resume, so returning from Android Settings shows fresh values.
 */
package com.dorbeza.player.ui.recording

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.dorbeza.player.data.entitlements.PremiumFeature
import com.dorbeza.player.data.model.RecordingSettings
import com.dorbeza.player.data.recording.StorageReadiness
import com.dorbeza.player.ui.components.accessSummary
import com.dorbeza.player.ui.components.allowanceDescription
import com.dorbeza.player.ui.theme.CinemaAmber
import com.dorbeza.player.util.ServiceLocator
import kotlinx.coroutines.launch

@Composable
fun RecordingReadinessPanel(
    settings: RecordingSettings,
    usedBytes: Long,
    activeRecordings: Int,
    viewing: Boolean
) {
    val scope = rememberCoroutineScope()
    // Keyed on settings, so switching to another destination resets the result to null and never
    // shows a test result from the previous target.
    var result by remember(settings) { mutableStateOf<StorageReadiness?>(null) }
    // Not keyed on settings, so a test still running keeps the button disabled even after the
    // settings change.
    var busy by remember { mutableStateOf(false) }
    // Read once on first composition. After that it changes only on resume or after a storage
    // test.
    var precise by remember { mutableStateOf(ServiceLocator.recordingScheduler.preciseSchedulingAvailable()) }
    // Collected as state, so entitlement changes recompose the summary and allowance lines below.
    val access by ServiceLocator.entitlements.state.collectAsState()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle, settings) {
        // Re-check alarm access and drop the stale storage result when the screen comes back
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // State writes from the observer trigger recomposition like any other Compose
                // state write.
                precise = ServiceLocator.recordingScheduler.preciseSchedulingAvailable()
                result = null
            }
        }
        lifecycle.addObserver(observer)
        // Removing the observer on dispose stops a departed screen from writing state. Keying on
        // lifecycle and settings re-registers it when the owner or the result state changes.
        onDispose { lifecycle.removeObserver(observer) }
    }
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = CinemaAmber.panel, contentColor = CinemaAmber.textPrimary)) {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("Recording readiness", style = MaterialTheme.typography.titleMedium.copy(fontSize = 17.sp, lineHeight = 21.sp))
            Text("This TV/device must remain powered and connected, including for NAS recordings. Firmware power restrictions can delay scheduled jobs.", style = MaterialTheme.typography.bodyMedium.copy(fontSize = 14.sp, lineHeight = 18.sp))
            // Integer division by 1048576 (one MB) truncates. For example, 5,767,168 bytes shows
            // as 5 MB, and anything under 1048576 bytes shows as 0.
            Text("Recording allowance: ${usedBytes / 1048576} MB used of 10 GB. This is separate from destination free space.", style = MaterialTheme.typography.bodyMedium.copy(fontSize = 14.sp, lineHeight = 18.sp))
            // 10737418240 is 10 × 1024³, matching the "10 GB" in the line above. The >= means
            // exactly 10 GB already counts as full.
            if (usedBytes >= 10737418240L) Text("Allowance full. Review recordings and remove selected files before scheduling.", style = MaterialTheme.typography.bodyMedium.copy(fontSize = 14.sp, lineHeight = 18.sp))
            // Until a test completes, or after a resume clears the result, the fallback text asks
            // the user to run the storage test.
            Text("${settings.targetType}: ${result?.message ?: "Destination reachability and permissions not checked. Run the storage test."}", style = MaterialTheme.typography.bodyMedium.copy(fontSize = 14.sp, lineHeight = 18.sp))
            // Null when there is no result yet or the destination gave no figure. For example, a
            // freeBytes of 3,221,225,472 displays as 3072 MB.
            Text("Destination free space: ${result?.freeBytes?.let { "${it / 1048576} MB" } ?: "Unknown — destination has not reported it"}", style = MaterialTheme.typography.bodyMedium.copy(fontSize = 14.sp, lineHeight = 18.sp))
            Text(
                if (precise) "Precise scheduling: available (delivery depends on device power settings)" else "Precise alarms denied. Allow alarms in Android Settings.",
                style = MaterialTheme.typography.bodyMedium.copy(fontSize = 14.sp, lineHeight = 18.sp)
            )
            // The button does not update precise itself. The new permission is picked up by the
            // ON_RESUME observer when the user comes back from Settings.
            if (!precise) TextButton(onClick = { ServiceLocator.recordingScheduler.requestPreciseSchedulingAccess() }) { Text("Allow") }
            Text(access.accessSummary(), style = MaterialTheme.typography.bodyMedium.copy(fontSize = 14.sp, lineHeight = 18.sp))
            Text(allowanceDescription(access, PremiumFeature.DVR), style = MaterialTheme.typography.bodyMedium.copy(fontSize = 14.sp, lineHeight = 18.sp))
            // For example, 2 active recordings while viewing reads "2 active recordings + 1
            // current viewing stream".
            Text(
                "Connection estimate: $activeRecordings active recordings + ${if (viewing) 1 else 0} current viewing stream. Each new recording normally adds one. Multiscreen and other devices can use more; check your provider limit.",
                style = MaterialTheme.typography.bodyMedium.copy(fontSize = 14.sp, lineHeight = 18.sp)
            )
            // busy is set before launch so a second tap cannot start an overlapping test. The
            // coroutine uses the settings captured at tap time, stores the verification result,
            // re-reads alarm access, then re-enables the button.
            TextButton(onClick = { busy = true; scope.launch { result = ServiceLocator.recordingScheduler.verifyDestination(settings); precise = ServiceLocator.recordingScheduler.preciseSchedulingAvailable(); busy = false } }, enabled = !busy, contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp)) { Text(if (busy) "Testing…" else "Test storage and refresh readiness", fontSize = 14.sp) }
            Text("Creates, reads and deletes a small test file. This does not test the provider stream or guarantee a future recording. No trial recording is spent.", style = MaterialTheme.typography.bodySmall.copy(fontSize = 12.sp, lineHeight = 15.sp))
        }
    }
}
