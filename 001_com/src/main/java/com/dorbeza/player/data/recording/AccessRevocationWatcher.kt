/*
 * Checks every second whether app access is still allowed. On the first denial, it sets the shared
 * revocation flag, cancels the recording job and stops polling.
 */
package com.dorbeza.player.data.recording

import com.dorbeza.player.util.ServiceLocator
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

internal class AccessRevocationWatcher(
    private val accessRevoked: AtomicBoolean,
    private val recordingJob: Job,
) {
    suspend fun run() {
        while (true) {
            delay(1000L)
            if (!ServiceLocator.entitlements.appAccessAllowed()) {
                // The flag is set before the job is cancelled, so it is already true when the
                // cancellation is handled.
                accessRevoked.set(true)
                recordingJob.cancel(CancellationException("Recording access ended"))
                break
            }
        }
    }
}
