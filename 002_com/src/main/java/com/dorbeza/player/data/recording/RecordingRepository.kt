/*
 * Keeps recording jobs, series rules and recording settings in the SQLDelight database and maps
 * raw rows into model types. Creating a job runs under a mutex. It resolves the channel's source
 * and returns any job already found for the same programme window. Otherwise it checks the padded
 * window against the concurrent-slot limit, runs the injected preflight and authorization hooks,
 * and inserts the job, plus an optional series rule, in one transaction. Series reconciliation
 * calls createJob for future programmes whose normalised title matches an enabled rule on the same
 * channel. Jobs still marked active are closed as PARTIAL, CANCELLED or FAILED, depending on
 * whether bytes and an output URI were recorded.
 */
package com.dorbeza.player.data.recording

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.dorbeza.player.data.database.DorbeZaDatabase
import com.dorbeza.player.data.database.Recording_jobs
import com.dorbeza.player.data.database.Recording_rules
import com.dorbeza.player.data.entitlements.EntitlementDenied
import com.dorbeza.player.data.model.EpgProgrammeEntity
import com.dorbeza.player.data.model.RecordingJob
import com.dorbeza.player.data.model.RecordingRule
import com.dorbeza.player.data.model.RecordingSettings
import com.dorbeza.player.data.model.RecordingStatus
import com.dorbeza.player.data.model.RecordingTargetType
import com.dorbeza.player.data.repository.ChannelFavouriteRow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.util.Locale

/**
 * With the default hooks, preflight does nothing and authorization always allows. preflight gets
 * the current settings, and authorizeNewRecording gets the padded duration in seconds and the
 * interactive flag; a false result makes createJob throw EntitlementDenied.
 */
class RecordingRepository(
    private val database: DorbeZaDatabase,
    private val preflight: suspend (RecordingSettings) -> Unit = {},
    private val authorizeNewRecording: suspend (Int, Boolean) -> Boolean = { _, _ -> true },
) {
    // Serialises createJob so that two callers cannot both pass the conflict count before either
    // has inserted its job.
    private val creationMutex = Mutex()

    // The getter reads database.dorbeZaDatabaseQueries on every access.
    private val queries get() = database.dorbeZaDatabaseQueries

    // Each row goes through the column-wise mapJob, and the list is re-queried and re-mapped on
    // Dispatchers.IO whenever the query reports a change.
    fun observeJobs(): Flow<List<RecordingJob>> = queries.observeRecordingJobs { id, playlistId, channelUid, programmeId, title, channelName,
        start, stop, before, after, status, target, output, bytes, error, created ->
        mapJob(id, playlistId, channelUid, programmeId, title, channelName, start, stop, before, after,
            status, target, output, bytes, error, created)
    }.asFlow().mapToList(Dispatchers.IO)

    fun observeRules(): Flow<List<RecordingRule>> = queries.observeRecordingRules(::mapRule)
        .asFlow().mapToList(Dispatchers.IO)

    suspend fun getJob(id: Long): RecordingJob? = withContext(Dispatchers.IO) {
        queries.getRecordingJob(id, ::mapJob).executeAsOneOrNull()
    }

    suspend fun pendingJobs(): List<RecordingJob> = withContext(Dispatchers.IO) {
        queries.pendingRecordingJobs(::mapJob).executeAsList()
    }

    suspend fun activeJobs(): List<RecordingJob> = withContext(Dispatchers.IO) {
        queries.activeRecordingJobs(::mapJob).executeAsList()
    }

    // Returns null for an unknown id, and a job whose status is not STARTING or RECORDING keeps
    // that status with nothing written. Example: 4096 bytes with an output URI gives PARTIAL with
    // "Stopped by user"; 0 bytes or a blank URI gives CANCELLED with no error.
    suspend fun finalizeStoppedJob(id: Long): RecordingStatus? = withContext(Dispatchers.IO) {
        val job = queries.getRecordingJob(id, ::mapJob).executeAsOneOrNull() ?: return@withContext null
        if (job.status !in setOf(RecordingStatus.STARTING, RecordingStatus.RECORDING)) return@withContext job.status
        val status = if (job.bytesWritten > 0 && !job.outputUri.isNullOrBlank()) {
            RecordingStatus.PARTIAL
        } else {
            RecordingStatus.CANCELLED
        }
        queries.updateRecordingStatus(
            status = status.name,
            error = if (status == RecordingStatus.PARTIAL) "Stopped by user" else null,
            id = id,
        )
        status
    }

    // Every job returned by activeRecordingJobs is treated as interrupted; jobs are updated one by
    // one outside a transaction, and the returned count is the number found.
    suspend fun recoverInterruptedJobs(): Int = withContext(Dispatchers.IO) {
        val active = queries.activeRecordingJobs(::mapJob).executeAsList()
        active.forEach { job ->
            val recovered = job.bytesWritten > 0 && !job.outputUri.isNullOrBlank()
            queries.updateRecordingStatus(
                status = if (recovered) RecordingStatus.PARTIAL.name else RecordingStatus.FAILED.name,
                error = if (recovered) {
                    "Recording was interrupted; captured portion preserved"
                } else {
                    "Recording was interrupted before data was captured"
                },
                id = job.id,
            )
        }
        active.size
    }

    suspend fun storedBytesExcluding(id: Long): Long = withContext(Dispatchers.IO) {
        // A null sum maps to 0, for example when no other row contributes bytes.
        queries.storedRecordingBytesExcluding(id) { bytes -> bytes ?: 0L }.executeAsOne()
    }

    // Looks the source up by playlist and channel UID stored on the job rather than by channel row
    // id; returns null when no such channel exists.
    suspend fun sourceForJob(job: RecordingJob): RecordingSource? = withContext(Dispatchers.IO) {
        queries.getChannelRecordingSourceByUid(job.playlistId, job.channelUid) {
                id, playlistId, channelUid, name, url, logo, _, _, _ ->
            RecordingSource(id, playlistId, channelUid, name, url, logo)
        }.executeAsOneOrNull()
    }

    // Throws IllegalStateException when the channel is gone or all slots are taken,
    // EntitlementDenied when authorization refuses, and whatever preflight throws; none of these
    // leave a row behind.
    suspend fun createJob(
        channel: ChannelFavouriteRow,
        programme: EpgProgrammeEntity,
        recordSeries: Boolean = false,
        interactive: Boolean = true,
    ): RecordingJob = creationMutex.withLock { withContext(Dispatchers.IO) {
        val source = queries.getChannelRecordingSource(channel.id) {
            id, playlistId, channelUid, name, url, logo, _, _, _ ->
            RecordingSource(id, playlistId, channelUid, name, url, logo)
        }.executeAsOneOrNull() ?: throw IllegalStateException("Channel is no longer available")
        val current = settings()
        // A matching job is returned before the conflict check and the hooks, so repeating a
        // request neither counts against slots nor asks for authorization again.
        queries.findScheduledProgramme(
            source.playlistId, source.channelUid, programme.startMillis, programme.stopMillis, ::mapJob
        ).executeAsOneOrNull()?.let { return@withContext it }

        // Padding widens the window. Example: a 20:00 start with 120000 ms start padding gives
        // 19:58.
        val effectiveStart = programme.startMillis - current.defaultStartPaddingMillis
        val effectiveStop = programme.stopMillis + current.defaultEndPaddingMillis
        val overlapCount = queries.countRecordingConflicts(
            excludingId = -1L,
            windowEnd = effectiveStop,
            windowStart = effectiveStart,
        ).executeAsOne()
        // Example: with a maximum of 2 and two jobs already overlapping the padded window, the
        // count equals the limit and creation fails.
        if (overlapCount >= current.maximumConcurrentRecordings) {
            throw IllegalStateException(
                "Recording conflict: the ${current.maximumConcurrentRecordings} available recording slot(s) are already in use",
            )
        }
        // Runs after the conflict check and before authorization, so an exception here stops
        // creation before anything is inserted.
        preflight(current)
        // Padded duration rounded up to whole seconds, at least one.
        val durationSeconds = ((effectiveStop - effectiveStart + 999L) / 1_000L)
            .coerceIn(1L, Int.MAX_VALUE.toLong()).toInt()
        // Example: a padded window of 3,600,500 ms gives (3,600,500 + 999) / 1000 = 3601 seconds.
        if (!authorizeNewRecording(durationSeconds, interactive)) throw EntitlementDenied()
        val now = System.currentTimeMillis()
        // The job insert, the optional rule insert and the read-back commit together. executeAsOne
        // at the end throws unless exactly one matching row is found.
        queries.transactionWithResult {
            // A new job starts SCHEDULED with no output URI and zero bytes; progress updates fill
            // these in later.
            queries.insertRecordingJob(
                playlistId = source.playlistId,
                channelUid = source.channelUid,
                programmeId = programme.id,
                title = programme.title,
                channelName = source.name,
                scheduledStartMillis = programme.startMillis,
                scheduledStopMillis = programme.stopMillis,
                startPaddingMillis = current.defaultStartPaddingMillis,
                endPaddingMillis = current.defaultEndPaddingMillis,
                status = "SCHEDULED",
                targetType = current.targetType.name,
                outputUri = null,
                bytesWritten = 0,
                errorMessage = null,
                createdAt = now,
            )
            // The rule matches later programmes by normalised titleKey, while displayTitle keeps
            // the title as broadcast.
            if (recordSeries) {
                queries.insertRecordingRule(
                    playlistId = source.playlistId,
                    channelUid = source.channelUid,
                    titleKey = titleKey(programme.title),
                    displayTitle = programme.title,
                    enabled = true,
                    createdAt = now,
                )
            }
            queries.findScheduledProgramme(
                source.playlistId, source.channelUid, programme.startMillis, programme.stopMillis, ::mapJob
            ).executeAsOne()
        }
    } }

    // Returns only the jobs newly created here. The list is empty when the channel no longer
    // resolves or it has no enabled rules.
    suspend fun reconcileSeriesRules(channel: ChannelFavouriteRow, programmes: List<EpgProgrammeEntity>): List<RecordingJob> =
        withContext(Dispatchers.IO) {
            val source = queries.getChannelRecordingSource(channel.id) {
                id, playlistId, channelUid, name, url, logo, _, _, _ ->
                RecordingSource(id, playlistId, channelUid, name, url, logo)
            }.executeAsOneOrNull() ?: return@withContext emptyList()
            val rules = queries.enabledRecordingRules(::mapRule).executeAsList()
                .filter { it.playlistId == source.playlistId && it.channelUid == source.channelUid }
            if (rules.isEmpty()) return@withContext emptyList()
            // Programmes that have already ended are skipped, with the clock read again for each
            // programme.
            programmes.filter { it.stopMillis > System.currentTimeMillis() }.mapNotNull { programme ->
                val matches = rules.any { it.titleKey == titleKey(programme.title) }
                if (!matches) return@mapNotNull null
                val existing = queries.findScheduledProgramme(
                    source.playlistId, source.channelUid, programme.startMillis, programme.stopMillis, ::mapJob
                ).executeAsOneOrNull()
                // Programmes that already have a job are left out, so they do not appear in the
                // returned list.
                if (existing != null) return@mapNotNull null
                // Any failure from createJob, such as a slot conflict, a denied entitlement or a
                // preflight error, just drops that programme. interactive = false is passed on to
                // the authorization hook.
                runCatching { createJob(channel, programme, interactive = false) }.getOrNull()
            }
        }

    suspend fun cancel(id: Long): Unit = withContext(Dispatchers.IO) { queries.cancelRecordingJob(id) }

    suspend fun delete(id: Long): Unit = withContext(Dispatchers.IO) { queries.deleteRecordingJob(id) }

    suspend fun updateStatus(id: Long, status: RecordingStatus, error: String? = null): Unit = withContext(Dispatchers.IO) {
        queries.updateRecordingStatus(status.name, error, id)
    }

    suspend fun updateProgress(id: Long, bytes: Long, outputUri: String? = null): Unit = withContext(Dispatchers.IO) {
        queries.updateRecordingProgress(bytes, outputUri, id)
    }

    // An unknown stored target type falls back to LOCAL, and the concurrency limit is clamped to
    // 1..8, so a stored 0 reads as 1 and 12 as 8. executeAsOne requires exactly one settings row.
    suspend fun settings(): RecordingSettings = withContext(Dispatchers.IO) {
        queries.getRecordingSettings { singletonKey, targetType, outputUri, nasBaseUrl, maxConcurrent, before, after ->
            RecordingSettings(
                targetType = runCatching { RecordingTargetType.valueOf(targetType) }.getOrDefault(RecordingTargetType.LOCAL),
                outputUri = outputUri,
                nasBaseUrl = nasBaseUrl,
                maximumConcurrentRecordings = maxConcurrent.toInt().coerceIn(1, 8),
                defaultStartPaddingMillis = before,
                defaultEndPaddingMillis = after,
            )
        }.executeAsOne()
    }

    suspend fun updateSettings(settings: RecordingSettings): Unit = withContext(Dispatchers.IO) {
        // The same 1..8 clamp is applied on write, so stored and returned limits stay in range.
        queries.updateRecordingSettings(
            targetType = settings.targetType.name,
            outputUri = settings.outputUri,
            nasBaseUrl = settings.nasBaseUrl,
            maximumConcurrentRecordings = settings.maximumConcurrentRecordings.coerceIn(1, 8).toLong(),
            defaultStartPaddingMillis = settings.defaultStartPaddingMillis,
            defaultEndPaddingMillis = settings.defaultEndPaddingMillis,
        )
    }

    suspend fun deleteRule(id: Long): Unit = withContext(Dispatchers.IO) { queries.deleteRecordingRule(id) }

    // Copies the generated row's columns in order into the column-wise overload.
    private fun mapJob(row: Recording_jobs): RecordingJob = mapJob(
        row.id,
        row.playlistId,
        row.channelUid,
        row.programmeId,
        row.title,
        row.channelName,
        row.scheduledStartMillis,
        row.scheduledStopMillis,
        row.startPaddingMillis,
        row.endPaddingMillis,
        row.status,
        row.targetType,
        row.outputUri,
        row.bytesWritten,
        row.errorMessage,
        row.createdAt,
    )

    // Unparseable status strings map to FAILED and unknown target types map to LOCAL, so a bad row
    // still maps instead of throwing.
    internal fun mapJob(
        id: Long,
        playlistId: Long,
        channelUid: String,
        programmeId: Long?,
        title: String,
        channelName: String,
        scheduledStart: Long,
        scheduledStop: Long,
        before: Long,
        after: Long,
        status: String,
        target: String,
        output: String?,
        bytes: Long,
        error: String?,
        created: Long,
    ) = RecordingJob(
        id, playlistId, channelUid, programmeId, title, channelName, scheduledStart, scheduledStop,
        before, after, runCatching { RecordingStatus.valueOf(status) }.getOrDefault(RecordingStatus.FAILED),
        runCatching { RecordingTargetType.valueOf(target) }.getOrDefault(RecordingTargetType.LOCAL),
        output, bytes, error, created,
    )

    private fun mapRule(row: Recording_rules) = mapRule(
        row.id, row.playlistId, row.channelUid, row.titleKey, row.displayTitle, row.enabled, row.createdAt,
    )

    internal fun mapRule(
        id: Long,
        playlistId: Long,
        channelUid: String,
        titleKey: String,
        displayTitle: String,
        enabled: Boolean,
        createdAt: Long,
    ) = RecordingRule(id, playlistId, channelUid, titleKey, displayTitle, enabled, createdAt)

    companion object {
        // Lowercases the title, replaces each run of characters that are neither letters nor
        // digits with a single space, and trims the result. Example: "  Doctor Who: Special! "
        // becomes "doctor who special". A title made only of punctuation becomes an empty key.
        fun titleKey(title: String): String =
            title.trim().lowercase(Locale.ROOT).replace(Regex("[^\\p{L}\\p{N}]+"), " ").trim()
    }
}
