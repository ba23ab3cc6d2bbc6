/*
 * Decides whether a recording can be scheduled by checking precise alarms, a cap on stored bytes,
 * and a write/read/delete probe of the destination. For a NAS target it loads the saved share
 * config and probes through NasShareStorage. Other targets are handed to the recording scheduler.
 * Each probe returns a StorageReadiness with a user-facing message, and requireRecordingReady
 * turns any failed check into IllegalStateException.
 */
package com.dorbeza.player.data.recording

import com.dorbeza.player.data.model.RecordingSettings
import com.dorbeza.player.data.model.RecordingTargetType
import com.dorbeza.player.util.ServiceLocator
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Writes, reads back and deletes a small probe file to confirm the folder is usable. */
fun testLocalRecordingDirectory(directory: File): StorageReadiness {
    // Fails before any probe is created, so no free-space figure is reported in this case.
    if (!directory.isDirectory || !directory.canWrite()) {
        return StorageReadiness(false, "Folder unavailable or read-only. Reconnect USB or choose the recording folder again.")
    }
    // A random name keeps the probe from clashing with an existing file or with a parallel test.
    val probe = File(directory, ".dorbeza-test-${UUID.randomUUID()}.tmp")
    return try {
        val expected = byteArrayOf(67, 77)
        probe.writeBytes(expected)
        // check throws IllegalStateException on a content mismatch or a failed delete, and the
        // catch turns that into a not-ready result.
        check(probe.readBytes().contentEquals(expected))
        check(probe.delete())
        StorageReadiness(true, "Storage write/read/delete test passed", directory.usableSpace)
    } catch (_: Exception) {
        StorageReadiness(false, "Storage test failed. Check write/read/delete permission and available space.", directory.usableSpace)
    } finally {
        // Removes the probe when writing succeeded but a later step threw, so a failed test leaves
        // no stray file.
        if (probe.exists()) {
            probe.delete()
        }
    }
}

/** Tests the configured NAS share or local destination for write/read/delete access. */
suspend fun testRecordingDestination(settings: RecordingSettings): StorageReadiness =
    withContext(Dispatchers.IO) {
        if (settings.targetType == RecordingTargetType.NAS) {
            // Any exception while loading the config, connecting or probing becomes a not-ready
            // result that carries no free-space value.
            return@withContext try {
                val config = NasShareConfigStore.load(ServiceLocator.appSettings)
                if (!config.isValid) {
                    return@withContext StorageReadiness(
                        false,
                        "Configure a NAS destination in DVR Settings.",
                    )
                }
                val storage = NasShareStorage(config)
                storage.verifyWritable(config.folder)
                StorageReadiness(true, "NAS write/read/delete test passed", storage.availableSpace())
            } catch (_: Exception) {
                StorageReadiness(
                    false,
                    "NAS test failed. Reconnect the NAS and check the saved folder and read/write/delete permissions in DVR Settings.",
                )
            }
        }
        // Reached only for non-NAS targets, since the NAS branch returns from withContext.
        ServiceLocator.recordingScheduler.testLocalDestination(settings)
    }

/** Throws IllegalStateException with a user-facing message when a recording cannot be scheduled. */
suspend fun requireRecordingReady(
    settings: RecordingSettings,
) {
    if (!ServiceLocator.recordingScheduler.preciseSchedulingAvailable()) {
        throw IllegalStateException(
            "Allow precise alarms in Android Settings, then retry. " +
                "No recording allowance was spent.",
        )
    }
    // The limit is 10 × 1024³ bytes, so scheduling is refused once stored bytes reach it.
    check(
        ServiceLocator.recordingRepository.storedBytesExcluding(-1L) <
            10_737_418_240L,
    ) {
        "The 10 GB recording allowance is full. Review and remove recordings before scheduling."
    }
    val storage = testRecordingDestination(settings)
    if (!storage.ready) {
        throw IllegalStateException(storage.message)
    }
    // A null free-space value skips this check, while zero bytes free fails it.
    storage.freeBytes?.let { free ->
        check(free > 0L) { "The destination is full. Free space or choose another folder." }
    }
}
