/*
 * Refreshes one channel's guide data, reads its programmes for a time window and schedules each
 * recording job that reconciling the series rules returns. A shared set lets only one load run per
 * key, and a shared semaphore limits how many loads run at once.
 */
package com.dorbeza.player.viewmodel

import com.dorbeza.player.data.repository.ChannelFavouriteRow
import com.dorbeza.player.util.ServiceLocator
import kotlinx.coroutines.flow.first

private class GuideEpgLoader constructor(
        private val channel: ChannelFavouriteRow,
        private val windowStartMillis: Long,
        private val viewModel: AppViewModel,
        private val windowStopMillis: Long
    ) {
        suspend fun run() {
            // One load per channel and day of the window start
            val key = "${channel.id}:${windowStartMillis / 86400000L}"

            synchronized(viewModel.guideEpgLoads) {
                // add returns false when the key is already present, so a repeated call returns
                // before taking a semaphore permit.
                if (!viewModel.guideEpgLoads.add(key)) return
            }

            viewModel.guideEpgSemaphore.acquire()

            try {
                // A failed reload is swallowed, so the window is still read from whatever
                // programmes are already stored.
                runCatching {
                    val userAgent = viewModel.mutableUiState.value.userAgent
                    viewModel.repository.reloadChannelEpg(channel, userAgent)
                }

                val programmes = viewModel.repository
                    .observeProgrammesWindow(channel, windowStartMillis, windowStopMillis)
                    .first()

                viewModel.recordingRepository
                    .reconcileSeriesRules(channel, programmes)
                    .forEach { job ->
                        ServiceLocator.recordingScheduler.schedule(job.id, job.effectiveStartMillis)
                    }
            } finally {
                // Released in finally so that an exception from the window read or reconciliation
                // does not keep the permit.
                viewModel.guideEpgSemaphore.release()
            }
        }
    }
