/*
 * Schedules and runs timed stream recordings on the desktop. The scheduled map holds one delayed
 * coroutine per job id, and when that coroutine fires it calls runJob. runJob reads the job from
 * the repository, checks access and the storage quota, then streams the channel into a NAS target
 * or into a temporary local file. Progress writes run as children of a per-run supervisor, so they
 * can be awaited before the final byte count and status are stored. On cancellation or error, any
 * bytes already written are kept and the job is marked partial or failed.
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

class DesktopRecordingScheduler : RecordingScheduler, RecordingDirectoryPicker {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Maps a job id to its pending or running coroutine. runJob removes the entry when it
     * finishes.
     */
    private val scheduled = ConcurrentHashMap<Long, Job>()
    private val capture = StreamCapture()

    /**
     * Interrupted jobs are recovered before the pending jobs are read again, so both steps run in
     * order inside one coroutine.
     */
    override fun restore() {
        scope.launch {
            ServiceLocator.recordingRepository.recoverInterruptedJobs()
            ServiceLocator.recordingRepository.pendingJobs().forEach { schedule(it.id, it.effectiveStartMillis) }
        }
    }

    override fun schedule(jobId: Long, triggerAtMillis: Long) {
        // Rescheduling an id cancels its earlier coroutine first, so each id has at most one
        // timer.
        scheduled.remove(jobId)?.cancel()
        scheduled[jobId] = scope.launch {
            // A trigger time already in the past gives a zero or negative delay, which returns at
            // once, so overdue jobs start immediately.
            delay(triggerAtMillis - System.currentTimeMillis())
            runJob(jobId)
        }
    }

    override fun cancel(jobId: Long) {
        scheduled.remove(jobId)?.cancel()
    }

    suspend fun runJob(jobId: Long) {
        val repository = ServiceLocator.recordingRepository
        var tempFile: File? = null
        var finalFile: File? = null
        var nasTarget: NasRecordingTarget? = null
        var output: DesktopCountingOutput? = null
        val accessRevoked = AtomicBoolean(false)
        var accessMonitor: Job? = null
        // Parent of the progress writes, so they can be awaited before the final values are stored.
        val progressWrites = SupervisorJob(scope.coroutineContext.job)
        try {
            val job = repository.getJob(jobId) ?: return
            // A job cancelled before its timer fired exits without touching status.
            if (job.status == RecordingStatus.CANCELLED) return
            if (!ServiceLocator.entitlements.appAccessAllowed()) {
                throw IllegalStateException("Trial ended or activation could not be verified. Activate DorbeZa to record.")
            }
            val jobRuntimeJob = currentCoroutineContext().job
            // Stops the running recording once app access is no longer allowed.
            accessMonitor = scope.launch {
                while (isActive) {
                    delay(60_000L)
                    if (!ServiceLocator.entitlements.appAccessAllowed()) {
                        accessRevoked.set(true)
                        jobRuntimeJob.cancel()
                    }
                }
            }
            val source = repository.sourceForJob(job) ?: throw IllegalStateException("Channel is no longer available")
            // 10 GB DVR storage quota
            val remainingCapacity = 10_737_418_240L -
                repository.storedBytesExcluding(jobId)
            if (remainingCapacity <= 0L) throw IllegalStateException("The 10 GB DVR storage quota is full")
            repository.updateStatus(jobId, RecordingStatus.STARTING)
            val settings = repository.settings()
            // Holds whatever record returns from the chosen branch. Its bytesWritten and status
            // methods drive the final updates.
            val capture = if (job.targetType == RecordingTargetType.NAS) {
                val nasConfig = NasShareConfigStore.load(ServiceLocator.appSettings)
                if (!nasConfig.isValid) throw IllegalStateException("NAS destination is not configured")
                val fileName = "${sanitize(job.title)} - ${sanitize(job.channelName)} - $jobId"
                val target = NasShareStorage(nasConfig).createRecording(nasConfig.folder, fileName)
                nasTarget = target
                repository.updateProgress(jobId, 0, target.publicUri)
                repository.updateStatus(jobId, RecordingStatus.RECORDING)
                output = DesktopCountingOutput(target.output)
                output.use {
                    this.capture.record(source.streamUrl, it, job.effectiveStopMillis, "DorbeZa/1.9.6", remainingCapacity) { bytes ->
                        scope.launch(progressWrites) { repository.updateProgress(jobId, bytes, target.publicUri) }
                    }
                }
            } else {
                // A configured output location is used only if it converts to an existing
                // directory. Otherwise a folder under the user's home is created and used.
                val localDirectory = settings.outputUri?.let(::toFile)?.takeIf(File::isDirectory)
                    ?: File(System.getProperty("user.home"), "Videos/DorbeZa").also(File::mkdirs)
                val fileName = "${sanitize(job.title)} - ${sanitize(job.channelName)} - $jobId"
                // Data goes to the .part.ts file and is renamed to .ts only once recording ends,
                // so an unfinished file never carries the final name.
                tempFile = File(localDirectory, "$fileName.part.ts")
                val localFinal = File(localDirectory, "$fileName.ts")
                finalFile = localFinal
                repository.updateProgress(jobId, 0, localFinal.toURI().toString())
                repository.updateStatus(jobId, RecordingStatus.RECORDING)
                output = DesktopCountingOutput(tempFile.outputStream().buffered(262_144))
                output.use {
                    this.capture.record(source.streamUrl, it, job.effectiveStopMillis, "DorbeZa/1.9.6", remainingCapacity) { bytes ->
                        scope.launch(progressWrites) { repository.updateProgress(jobId, bytes, localFinal.toURI().toString()) }
                    }
                }
            }
            progressWrites.complete()
            progressWrites.join()
            if (nasTarget != null) {
                nasTarget.finish(capture.bytesWritten > 0L)
                repository.updateProgress(jobId, capture.bytesWritten, nasTarget.publicUri)
            } else {
                val temporary = tempFile
                val publishedFile = finalFile
                // The rename happens only when bytes were written. A failed rename turns the run
                // into an error, which the Exception branch handles.
                if (capture.bytesWritten > 0L && temporary?.renameTo(publishedFile!!) != true) throw IllegalStateException("Could not finalize recording destination")
                repository.updateProgress(jobId, capture.bytesWritten, publishedFile?.toURI()?.toString())
            }
            repository.updateStatus(jobId, capture.recordingStatus(), capture.recordingMessage())
        } catch (error: CancellationException) {
            // NonCancellable lets the suspending repository calls still finish even though this
            // coroutine is cancelled.
            withContext(NonCancellable) {
                progressWrites.complete()
                progressWrites.join()
                // Takes the larger of the last stored progress and the stream's own count. For
                // example, stored 5 MB and counted 6 MB gives 6 MB.
                val writtenBytes = maxOf(repository.getJob(jobId)?.bytesWritten ?: 0L, output?.count ?: 0L)
                val partiallySaved = writtenBytes > 0L
                // Finishing the NAS target is wrapped so that a failure here cannot hide the
                // cleanup steps that follow.
                nasTarget?.let { runCatching { it.finish(partiallySaved) } }
                val temporary = tempFile
                val published = finalFile
                if (partiallySaved && temporary?.exists() == true && published != null) {
                    // If the rename fails, the partial data stays under its temporary name, and
                    // that path is the one recorded.
                    val preserved = if (temporary.renameTo(published)) published else temporary
                    repository.updateProgress(jobId, writtenBytes, preserved.toURI().toString())
                }
                if (accessRevoked.get()) {
                    repository.updateStatus(
                        jobId,
                        RecordingStatus.FAILED,
                        "Trial ended or activation could not be verified. Activate DorbeZa to record.",
                    )
                }
            }
        } catch (error: Exception) {
            progressWrites.complete()
            progressWrites.join()
            val writtenBytes = maxOf(repository.getJob(jobId)?.bytesWritten ?: 0L, output?.count ?: 0L)
            val partiallySaved = writtenBytes > 0L
            nasTarget?.let { runCatching { it.finish(partiallySaved) } }
            val temporary = tempFile
            val published = finalFile
            if (nasTarget == null && partiallySaved && temporary?.exists() == true && published != null) {
                val preserved = if (temporary.renameTo(published)) published else temporary
                repository.updateProgress(jobId, writtenBytes, preserved.toURI().toString())
            }
            if (partiallySaved) {
                repository.updateProgress(jobId, writtenBytes, null)
            }
            // Any saved bytes mark the job PARTIAL with advice to check the output. With no bytes,
            // the job is FAILED with a hint derived from the error.
            repository.updateStatus(
                jobId,
                if (partiallySaved) RecordingStatus.PARTIAL else RecordingStatus.FAILED,
                if (partiallySaved) "Recording was interrupted. Check the saved portion and destination before retrying." else recordingFailureHint(error),
            )
        } finally {
            accessMonitor?.cancel()
            progressWrites.cancel()
            // The two-argument remove drops the entry only while it still maps to this coroutine,
            // so a newer schedule for the same id survives.
            scheduled.remove(jobId, currentCoroutineContext().job)
        }
    }

    override suspend fun testLocalDestination(settings: RecordingSettings): StorageReadiness {
        // Unlike runJob, the configured path is passed on even when it is not an existing
        // directory, and the test reports on it.
        val directory = settings.outputUri?.let(::toFile)
            ?: File(System.getProperty("user.home"), "Videos/DorbeZa").also(File::mkdirs)
        return testLocalRecordingDirectory(directory)
    }

    override fun pickRecordingDirectory(onPicked: (String?) -> Unit): Boolean {
        // Returning false tells the caller that no dialog can be shown. Returning true means a
        // dialog was shown, and onPicked runs only when the user approves a folder.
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

    /**
     * Strings starting with "file:" are parsed as URIs. Plain paths, and URIs that fail to parse,
     * become a File from the raw text.
     */
    private fun toFile(value: String): File = runCatching {
        if (value.startsWith("file:")) File(URI(value)) else File(value)
    }.getOrElse { File(value) }

    /**
     * Replaces characters that are invalid in file names on common platforms, caps the result at
     * 100 characters and falls back to "Recording" when blank. For example, "News: 9/10" becomes
     * "News_ 9_10".
     */
    private fun sanitize(value: String): String = value
        .replace(Regex("[\\\\/:*?\"<>|]"), "_")
        .take(100)
        .ifBlank { "Recording" }
}
