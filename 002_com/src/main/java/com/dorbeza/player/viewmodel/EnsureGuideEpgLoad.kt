package com.dorbeza.player.viewmodel

import com.dorbeza.player.data.repository.ChannelFavouriteRow
import com.dorbeza.player.util.ServiceLocator
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withPermit

// Loads one channel's EPG for the given guide window (at most one load per channel and
// day at a time, limited by the guide semaphore). A failed fetch marks the channel in
// the guide failure set; a successful one clears it. Afterwards the window's programmes
// are reconciled against series recording rules and the resulting jobs are scheduled.
internal suspend fun AppViewModel.ensureGuideEpgLoad(
    channel: ChannelFavouriteRow,
    windowStartMillis: Long,
    windowStopMillis: Long,
) {
    // Keyed by channel and whole day since the epoch, e.g. a start of 90,000,000 ms gives day 1.
    val key = "${channel.id}:${windowStartMillis / 86_400_000L}"
    synchronized(guideEpgLoads) {
        // Duplicates return before the try, so they never remove the key held by the running load.
        if (!guideEpgLoads.add(key)) return
    }
    try {
        guideEpgSemaphore.withPermit {
            try {
                val ua = mutableUiState.value.userAgent
                val isCatchup = windowStopMillis <= System.currentTimeMillis()
                repository.reloadChannelEpg(channel, ua, isCatchup)
                mutableGuideChannelFailures.update { it - channel.id }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a cancelled load is never recorded as a channel
                // failure.
                throw e
            } catch (_: Exception) {
                mutableGuideChannelFailures.update { it + channel.id }
            }
            // This runs even when the fetch failed.
            val programmes = repository.observeProgrammesWindow(channel, windowStartMillis, windowStopMillis).first()
            recordingRepository.reconcileSeriesRules(channel, programmes)
                .forEach { job -> ServiceLocator.recordingScheduler.schedule(job.id, job.effectiveStartMillis) }
        }
    } finally {
        // Removing the key in finally lets a later call retry after failure or cancellation.
        synchronized(guideEpgLoads) { guideEpgLoads.remove(key) }
    }
}
