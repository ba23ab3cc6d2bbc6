/*
 * Schedules recording jobs as coroutines that wait until their start time, then capture a channel
 * stream either into a local file or into a NAS target, reporting progress and final status to the
 * recording repository. restore re-queues pending work on startup, schedule and cancel keep one
 * coroutine per job id in a shared map, and runJob removes its own entry when it ends. While a job
 * records, a separate coroutine polls entitlements and cancels the recording if access is lost,
 * setting a flag that the cancellation handler reads to choose the failure message.
 */
package com.dorbeza.player.data.recording

import com.dorbeza.player.data.model.RecordingSettings
import com.dorbeza.player.data.model.RecordingStatus
import com.dorbeza.player.data.model.RecordingTargetType
import com.dorbeza.player.util.ServiceLocator
import java.awt.GraphicsEnvironment
import java.io.File
import java.net.URI
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.JFileChooser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Coroutine-based desktop recorder that preserves the same DVR quota in local and NAS modes. */
class DesktopRecordingScheduler : RecordingScheduler, RecordingDirectoryPicker {
    /**
     * SupervisorJob keeps one failed job from cancelling the scope or its sibling jobs, and
     * Dispatchers.IO suits the blocking stream and file work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val capture = StreamCapture()
    /**
     * Job id to its waiting or running coroutine; schedule replaces an entry, cancel removes it,
     * and runJob removes only the entry that is still its own.
     */
    private val scheduled = ConcurrentHashMap<Long, Job>()

    override fun restore() {
        scope.launch {
            val repository = ServiceLocator.recordingRepository
            // Interrupted jobs are recovered before pending jobs are listed, and each pending job
            // is then scheduled at its effective start.
            repository.recoverInterruptedJobs()
            repository.pendingJobs().forEach { job ->
                schedule(job.id, job.effectiveStartMillis)
            }
        }
    }

    override fun schedule(jobId: Long, triggerAtMillis: Long) {
        // Cancelling any earlier coroutine for the same id keeps rescheduling from leaving two
        // timers that would both record.
        scheduled.remove(jobId)?.cancel()
        val job = scope.launch {
            // A start time already past gives a non-positive delay, which returns at once, so an
            // overdue job starts immediately (trigger 5 s ago gives -5000 ms and no wait).
            delay(triggerAtMillis - System.currentTimeMillis())
            runJob(jobId)
        }
        scheduled[jobId] = job
    }

    override fun cancel(jobId: Long) {
        scheduled.remove(jobId)?.cancel()
    }

    private suspend fun runJob(jobId: Long) {
        val repository = ServiceLocator.recordingRepository
        var partialLocal: File? = null
        var finalLocal: File? = null
        var nasTarget: NasRecordingTarget? = null
        var accessMonitor: Job? = null
        var progressWrite: Job? = null
        // Only the access monitor sets this, so the cancellation handler can tell a lost
        // entitlement apart from a user cancel or shutdown.
        val accessRevoked = AtomicBoolean(false)
        try {
            // A missing or already cancelled job returns without any status change, though the
            // finally block still runs.
            val record = repository.getJob(jobId) ?: return
            if (record.status == RecordingStatus.CANCELLED) return
            val entitlements = ServiceLocator.entitlements
            if (!entitlements.appAccessAllowed()) {
                throw IllegalStateException(
                    "Trial ended or activation could not be verified. Activate DorbeZa to record.",
                )
            }
            // The monitor is launched in the scope rather than as a child, so it needs this handle
            // to cancel the recording coroutine.
            val recordingJob = currentCoroutineContext().job
            // Watches entitlements while recording and cancels the recording once access is lost.
            accessMonitor = scope.launch {
                val monitored = ServiceLocator.entitlements
                // Checks continue only while a trial is active; otherwise the loop ends at once
                // and nothing is monitored.
                while (isActive && monitored.isTrialActive) {
                    // A quarter of the check interval, clamped: 60,000 ms gives 15,000, 2,000
                    // gives 500 raised to 1,000, and 400,000 gives 100,000 capped at 30,000.
                    delay((monitored.nextCheckMillis() / 4L).coerceIn(1_000L, 30_000L))
                    if (!monitored.appAccessAllowed()) {
                        accessRevoked.set(true)
                        recordingJob.cancel()
                        break
                    }
                }
            }
            val channel = repository.sourceForJob(record)
                ?: throw IllegalStateException("Channel is no longer available")
            // 10 GiB, or 10,737,418,240 bytes; remaining leaves out this job's own stored bytes,
            // so a rerun is not charged for its earlier output.
            val totalQuota = 10L * 1024L * 1024L * 1024L
            val remaining = totalQuota - repository.storedBytesExcluding(jobId)
            if (remaining <= 0L) throw IllegalStateException("The 10 GB DVR storage quota is full")
            // STARTING is set only after every precondition passes; earlier failures go straight
            // to the generic catch and become FAILED.
            repository.updateStatus(jobId, RecordingStatus.STARTING)
            val settings = repository.settings()
            if (record.targetType == RecordingTargetType.NAS) {
                val config = NasShareConfigStore.load(ServiceLocator.appSettings)
                if (!config.isValid()) throw IllegalStateException("NAS destination is not configured")
                // Including the job id keeps two jobs with the same title and channel from writing
                // to the same name.
                val baseName = "${sanitize(record.title)} - ${sanitize(record.channelName)} - $jobId"
                val target = NasShareStorage(config).createRecording(config.folder, baseName)
                nasTarget = target
                // The destination URI is stored with zero bytes before recording begins, so the
                // record points at its output even if capture fails.
                repository.updateProgress(jobId, 0L, target.publicUri)
                repository.updateStatus(jobId, RecordingStatus.RECORDING)
                val result = try {
                    target.output.use { output ->
                        capture.record(
                            channel.streamUrl,
                            output,
                            record.effectiveStopMillis,
                            "DorbeZa/1.9.3",
                            remaining,
                        ) { bytes ->
                            val previous = progressWrite
                            // Each progress write waits for the previous one, so writes land in
                            // order and an older byte count never overwrites a newer one.
                            progressWrite = scope.launch {
                                previous?.join()
                                repository.updateProgress(jobId, bytes, target.publicUri)
                            }
                        }
                    }
                } catch (error: CancellationException) {
                    // Cancellation skips finish here; the outer handler finishes the target with
                    // false.
                    throw error
                } catch (error: Throwable) {
                    target.finish(false)
                    throw error
                }
                // The target is finished as successful only when at least one byte was written.
                target.finish(result.bytesWritten > 0L)
                // Waiting for the last queued progress write stops it from landing after, and
                // overwriting, the final byte count below.
                progressWrite?.join()
                repository.updateProgress(jobId, result.bytesWritten, target.publicUri)
                repository.updateStatus(
                    jobId,
                    if (result.partial) RecordingStatus.PARTIAL else RecordingStatus.COMPLETED,
                    result.message,
                )
            } else {
                // Falls back to a folder under the user's home Videos directory when no output URI
                // is set or it is not an existing directory.
                val directory = settings.outputUri?.let(::toFile)?.takeIf(File::isDirectory)
                    ?: File(System.getProperty("user.home"), "Videos/DorbeZa").apply { mkdirs() }
                val baseName = "${sanitize(record.title)} - ${sanitize(record.channelName)} - $jobId"
                // Capture goes to a .part.ts file, which becomes the final .ts only through the
                // rename after capture.
                val partial = File(directory, "$baseName.part.ts")
                val final = File(directory, "$baseName.ts")
                partialLocal = partial
                finalLocal = final
                repository.updateProgress(jobId, 0L, final.toURI().toString())
                repository.updateStatus(jobId, RecordingStatus.RECORDING)
                val result = partial.outputStream().buffered(256 * 1024).use { output ->
                    capture.record(
                        channel.streamUrl,
                        output,
                        record.effectiveStopMillis,
                        "DorbeZa/1.9.3",
                        remaining,
                    ) { bytes ->
                        val previous = progressWrite
                        progressWrite = scope.launch {
                            previous?.join()
                            repository.updateProgress(jobId, bytes, final.toURI().toString())
                        }
                    }
                }
                // An empty recording is not renamed and stays under its .part.ts name.
                if (result.bytesWritten > 0L) partial.renameTo(final)
                progressWrite?.join()
                repository.updateProgress(jobId, result.bytesWritten, final.toURI().toString())
                repository.updateStatus(
                    jobId,
                    if (result.partial) RecordingStatus.PARTIAL else RecordingStatus.COMPLETED,
                    result.message,
                )
            }
        } catch (cancelled: CancellationException) {
            // NonCancellable lets the suspending repository calls run even though this coroutine
            // is being cancelled.
            withContext(NonCancellable) {
                val status = repository.getJob(jobId)?.status
                if (accessRevoked.get()) {
                    nasTarget?.finish(false)
                    partialLocal?.delete()
                    repository.updateStatus(
                        jobId,
                        RecordingStatus.FAILED,
                        "Trial ended or activation could not be verified. Activate DorbeZa to record.",
                    )
                } else if (status != RecordingStatus.CANCELLED) {
                    nasTarget?.finish(false)
                    partialLocal?.delete()
                    repository.updateStatus(
                        jobId,
                        RecordingStatus.FAILED,
                        "Recording stopped because the app closed or became unreachable",
                    )
                }
            }
        } catch (error: Exception) {
            // Any other exception, including the precondition failures above, marks the job FAILED
            // with its message.
            repository.updateStatus(jobId, RecordingStatus.FAILED, error.message ?: "Recording failed")
        } finally {
            accessMonitor?.cancel()
            // The two-argument remove deletes the entry only if it still maps to this coroutine,
            // so a newer schedule for the same id survives.
            scheduled.remove(jobId, currentCoroutineContext().job)
        }
    }

    override suspend fun testLocalDestination(settings: RecordingSettings): StorageReadiness {
        // Unlike runJob, an output URI is used here even if it is not an existing directory.
        val directory = settings.outputUri?.let(::toFile)
            ?: File(System.getProperty("user.home"), "Videos/DorbeZa").apply { mkdirs() }
        return testLocalRecordingDirectory(directory)
    }

    override fun pickRecordingDirectory(onPicked: (String) -> Unit): Boolean {
        // False means no dialog can be shown; otherwise the result is true even when the user
        // dismisses the dialog, and onPicked runs only on approval.
        if (GraphicsEnvironment.isHeadless()) return false
        val chooser = JFileChooser().apply {
            dialogTitle = "Choose DorbeZa recording folder"
            fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
            isAcceptAllFileFilterUsed = false
        }
        if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
            onPicked(chooser.selectedFile.toURI().toString())
        }
        return true
    }

    private fun toFile(value: String): File =
        runCatching { if (value.startsWith("file:")) File(URI(value)) else File(value) }.getOrElse { File(value) }

    private fun sanitize(value: String): String =
        value.replace(Regex("[\\\\/:*?\"<>|]"), "_").take(100).ifBlank { "Recording" }
}
