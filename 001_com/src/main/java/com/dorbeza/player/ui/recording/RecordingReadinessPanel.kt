/*
 * Renders a card that reports whether recordings can run: the recording allowance, the
 * destination's reachability and free space, precise-alarm status, the entitlement summary and an
 * estimate of concurrent connections. Three pieces of local state drive it. The storage test
 * result starts empty and is cleared when settings change or the screen resumes. The precise flag
 * is read at start, on resume and after each test. The busy flag disables the test button while
 * its coroutine runs. The test button first force-refreshes entitlements, then tests the
 * destination, then re-reads precise scheduling.
 */
package com.dorbeza.player.ui.recording

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.dorbeza.player.data.entitlements.PremiumFeature
import com.dorbeza.player.data.model.RecordingSettings
import com.dorbeza.player.data.recording.StorageReadiness
import com.dorbeza.player.data.recording.testRecordingDestination
import com.dorbeza.player.ui.components.accessSummary
import com.dorbeza.player.ui.components.allowanceDescription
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
    // Keyed on settings, so new settings discard the old test result and the panel falls back to
    // the "not checked" message until the test runs again.
    var result by remember(settings) { mutableStateOf<StorageReadiness?>(null) }
    // Not keyed on settings, so a test still running keeps the button disabled even after settings
    // change.
    var busy by remember { mutableStateOf(false) }
    // Read once per composition entry; later changes are only picked up by the resume observer or
    // the test button.
    var precise by remember {
        mutableStateOf(ServiceLocator.recordingScheduler.preciseSchedulingAvailable())
    }
    // Recomposes the panel whenever the entitlements state emits, including after the forced
    // refresh started by the test button.
    val access by ServiceLocator.entitlements.state.collectAsState()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle, settings) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                precise = ServiceLocator.recordingScheduler.preciseSchedulingAvailable()
                result = null // clear the previous storage test result
            }
        }
        lifecycle.addObserver(observer)
        // Removed on dispose, or when the lifecycle owner or settings change, so an old lifecycle
        // or an earlier result state is not kept updated.
        onDispose { lifecycle.removeObserver(observer) }
    }
    val bodyStyle = MaterialTheme.typography.bodyMedium.copy(
        fontSize = 14.sp,
        lineHeight = 18.sp
    )
    val noteStyle = MaterialTheme.typography.bodySmall.copy(
        fontSize = 12.sp,
        lineHeight = 15.sp
    )
    Card(Modifier.fillMaxWidth()) {
        Column(
            Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text(
                "Recording readiness",
                style = MaterialTheme.typography.titleMedium.copy(
                    fontSize = 17.sp,
                    lineHeight = 21.sp
                )
            )
            Text(
                "This TV/device must remain powered and connected, " +
                    "including for NAS recordings. Firmware power " +
                    "restrictions can delay scheduled jobs.",
                style = bodyStyle
            )
            // Integer division truncates: 1,572,864 bytes gives 1536 KiB and then 1 MB, and
            // anything under 1,048,576 bytes shows as 0 MB.
            Text(
                "Recording allowance: ${usedBytes / 1024 / 1024} MB used of 10 GB. " +
                    "This is separate from destination free space.",
                style = bodyStyle
            )
            // The L suffix keeps the product in Long: 10 × 1024³ = 10,737,418,240, which exceeds
            // Int.MAX_VALUE and would overflow as Int arithmetic.
            if (usedBytes >= 10L * 1024 * 1024 * 1024) {
                Text(
                    "Allowance full. Review recordings and remove selected files " +
                        "before scheduling.",
                    style = bodyStyle
                )
            }
            // Reads the state once so the message line and the free-space line below both describe
            // the same test result.
            val readiness = result
            Text(
                "${settings.targetType}: " +
                    (readiness?.message
                        ?: "Destination reachability and permissions not checked. " +
                            "Run the storage test."),
                style = bodyStyle
            )
            // Shows "Unknown" both before any test and when a test result carries no freeBytes.
            Text(
                "Destination free space: " +
                    (readiness?.freeBytes?.let { "${it / 1024 / 1024} MB" }
                        ?: "Unknown — destination has not reported it"),
                style = bodyStyle
            )
            Text(
                if (precise) {
                    "Precise scheduling: available (delivery depends on device power settings)"
                } else {
                    "Precise alarms denied. Allow alarms in Android Settings."
                },
                style = bodyStyle
            )
            // The button appears only while precise scheduling is unavailable, and it stays until
            // a resume or a storage test re-reads the flag.
            if (!precise) {
                TextButton(
                    onClick = {
                        ServiceLocator.recordingScheduler.requestPreciseSchedulingAccess()
                    }
                ) { Text("Allow precise alarms") }
            }

            // The readiness panel also surfaces the recording/DVR
            // allowance and the connection estimate.
            Text(
                accessSummary(access),
                style = bodyStyle
            )
            Text(
                allowanceDescription(access, PremiumFeature.DVR),
                style = bodyStyle
            )

            // The viewing stream counts as 0 or 1: with 2 active recordings and viewing true, the
            // text reads "2 active recordings + 1 current viewing stream".
            Text(
                "Connection estimate: $activeRecordings active recordings + " +
                    "${if (viewing) 1 else 0} current viewing stream. Each new " +
                    "recording normally adds one. Multiscreen and other " +
                    "devices can use more; check your provider limit.",
                style = bodyStyle
            )
            // busy is set before the coroutine starts, so the recomposition that follows disables
            // the button before a second tap can launch another test.
            TextButton(
                onClick = {
                    busy = true
                    scope.launch {
                        // The finally block resets busy even if the refresh or the test throws or
                        // the coroutine is cancelled, so the button cannot stay disabled; any
                        // exception still propagates to the scope.
                        try {
                            // Refresh entitlements before testing the destination.
                            ServiceLocator.entitlements.refresh(force = true)
                            result = testRecordingDestination(settings)
                            // Re-checked after the test as well, so a single tap refreshes every
                            // readiness line without leaving the screen.
                            precise =
                                ServiceLocator.recordingScheduler
                                    .preciseSchedulingAvailable()
                        } finally {
                            busy = false
                        }
                    }
                },
                enabled = !busy,
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp)
            ) {
                // The label follows busy, so it reverts when the finally block runs, whether the
                // test succeeded or failed.
                Text(
                    if (busy) "Testing…" else "Test storage and refresh readiness",
                    fontSize = 14.sp
                )
            }
            Text(
                "Creates, reads and deletes a small test file. This does not " +
                    "test the provider stream or guarantee a future recording. " +
                    "No trial recording is spent.",
                style = noteStyle
            )
        }
    }
}
