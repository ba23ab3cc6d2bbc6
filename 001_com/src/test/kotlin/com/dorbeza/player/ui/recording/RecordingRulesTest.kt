/*
 * Checks the rules recordings depend on. A folder is ready only if a probe file can be written,
 * read and deleted there, leaving nothing behind. Scheduling is refused once stored progress
 * reaches the allowance, and a capture is cut off at a byte limit and reported as partial. The
 * scheduling check runs on the harness's real repositories, with a playlist served by the harness.
 * The capture check uses an HTTP handler on the harness server that sends more data than the limit
 * allows.
 */
package com.dorbeza.player.ui.recording

import com.dorbeza.player.data.model.ChannelContentType
import com.dorbeza.player.data.model.EpgProgrammeEntity
import com.dorbeza.player.data.model.RecordingStatus
import com.dorbeza.player.data.recording.StreamCapture
import com.dorbeza.player.data.recording.recordingMessage
import com.dorbeza.player.data.recording.recordingStatus
import com.dorbeza.player.data.recording.testLocalRecordingDirectory
import com.dorbeza.player.ui.PlayerHarness
import com.dorbeza.player.util.ServiceLocator
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Rules recordings rest on: the storage test of a folder and the 10 GB allowance. */
class RecordingRulesTest {
    @Test
    fun theStorageTestWritesReadsAndDeletesAProbeInTheFolder() {
        // A fresh temporary folder keeps the probe check apart from any real recording folder.
        val folder = Files.createTempDirectory("dorbeza-recordings").toFile()
        try {
            val ready = testLocalRecordingDirectory(folder)
            assertTrue(ready.ready)
            assertEquals("Storage write/read/delete test passed", ready.message)
            // freeBytes is nullable. The !! treats a missing value in a ready result as a test
            // failure.
            assertTrue(ready.freeBytes!! > 0)
            // An empty listing after the test proves the probe file was deleted.
            assertEquals(emptyList<String>(), folder.list()!!.toList())

            // The subfolder is never created, so it stands for a folder that has gone away. The
            // result must be not ready, with the reconnect message.
            val missing = testLocalRecordingDirectory(File(folder, "unplugged"))
            assertFalse(missing.ready)
            assertEquals("Folder unavailable or read-only. Reconnect USB or choose the recording folder again.", missing.message)
        } finally {
            // Runs even when an assertion fails, so no temporary folder is left behind.
            folder.deleteRecursively()
        }
    }

    @Test
    fun schedulingIsRefusedOnceTheRecordingsFillTheAllowance() = PlayerHarness().use { h ->
        val id = CompletableFuture<Long>()
        h.vm.addPlaylistUrl("DVR", h.url("dvr.m3u")) { id.complete(it) }
        val playlistId = id.get(30, TimeUnit.SECONDS)
        // Uses the first live channel of the added playlist.
        val channel = runBlocking { ServiceLocator.streamRepository.observeChannels(playlistId, ChannelContentType.LIVE).first() }.first()
        // Programmes start an hour from now, so they are in the future when scheduled.
        val start = System.currentTimeMillis() + HOUR
        fun programme(title: String, startMillis: Long) =
            EpgProgrammeEntity(playlistId = playlistId, channelId = "dvr.news", channelName = channel.name, title = title, startMillis = startMillis, stopMillis = startMillis + HOUR)
        val repository = ServiceLocator.recordingRepository
        runBlocking {
            // 10L * 1024 * 1024 * 1024 is 10,737,418,240 bytes. The first job records one byte
            // less, and a second job is still accepted.
            val job = repository.createJob(channel, programme("Evening News", start))
            repository.updateProgress(job.id, 10L * 1024 * 1024 * 1024 - 1)
            repository.createJob(channel, programme("Quiz Time", start + HOUR))
            // With progress at exactly 10,737,418,240 bytes, the next createJob is expected to
            // throw. So reaching the allowance, not going past it, blocks scheduling.
            repository.updateProgress(job.id, 10L * 1024 * 1024 * 1024)
            val refused = assertThrows(IllegalStateException::class.java) {
                // runBlocking is nested because assertThrows takes a plain function, not a
                // suspending one.
                runBlocking { repository.createJob(channel, programme("Late News", start + 2 * HOUR)) }
            }
            assertEquals("The 10 GB recording allowance is full. Review and remove recordings before scheduling.", refused.message)
        }
    }

    @Test
    fun aCaptureEndsAtItsByteLimitAsAPartialRecording() = PlayerHarness().use { h ->
        h.server.createContext("/endless.ts") { exchange ->
            exchange.sendResponseHeaders(200, 0)
            // Sends 100 chunks of 1,000 bytes, which is 100,000 bytes, far more than the limit.
            exchange.responseBody.use { body -> repeat(100) { body.write(ByteArray(1_000)) } }
        }
        val output = ByteArrayOutputStream()
        // A 1,500-byte limit with 1,000-byte chunks means the capture keeps one full chunk plus
        // 500 bytes of the second. The end time is an hour away, so the byte limit ends the
        // capture.
        val result = runBlocking { StreamCapture().record(h.url("endless.ts"), output, System.currentTimeMillis() + HOUR, "test", 1_500) {} }
        // The returned count and the bytes actually in the stream must both equal the limit.
        assertEquals(1_500L, result.bytesWritten)
        assertEquals(1_500, output.size())
        assertEquals(RecordingStatus.PARTIAL, result.recordingStatus())
        assertEquals("The 10 GB DVR storage quota is full", result.recordingMessage())
    }

    private companion object {
        /**
         * One hour in milliseconds: 60 × 60 × 1,000.
         */
        const val HOUR = 3_600_000L
    }
}
