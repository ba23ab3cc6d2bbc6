/*
 * Suspending receiver for a RecordingSettings value that completes without producing a result.
 */
package com.dorbeza.player.data.recording

import com.dorbeza.player.data.model.RecordingSettings

internal class RecordingSettingsCollector {

    suspend fun invoke(settings: RecordingSettings) {
    }

}
