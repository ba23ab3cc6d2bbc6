package com.dorbeza.player.data.recording

import com.dorbeza.player.data.model.RecordingStatus
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/** Storage allowance for recorded programmes. */
const val DVR_STORAGE_QUOTA_BYTES: Long = 10L * 1024 * 1024 * 1024

/** Converts an engine result into the user-facing recording lifecycle state. */
fun CaptureResult.recordingStatus(): RecordingStatus = when {
    // Checked before partial, so a capture that wrote nothing is FAILED even when it is also
    // flagged partial.
    bytesWritten <= 0L -> RecordingStatus.FAILED
    partial -> RecordingStatus.PARTIAL
    else -> RecordingStatus.COMPLETED
}

/**
 * An engine-supplied message always wins; the fallback texts follow the same branch order as
 * recordingStatus.
 */
fun CaptureResult.recordingMessage(): String? = message ?: when {
    bytesWritten <= 0L -> "No video was recorded. Check the provider connection and try again."
    partial -> "The recording ended early. Check the recording and try again."
    else -> null
}

/**
 * Matches substrings of the exception message. A null message becomes empty and gets the generic
 * hint.
 */
fun recordingFailureHint(error: Exception): String {
    val detail = error.message.orEmpty()
    return when {
        detail.contains("HTTP 401") || detail.contains("HTTP 403") ->
            "The provider refused access. Check your account and connection limit, then try again."
        detail.contains("HTTP 404") ->
            "The stream was not found. Refresh the playlist and try again."
        detail.contains("Encrypted HLS") ->
            "This encrypted stream cannot be recorded. Try another channel."
        else ->
            "The recording connection failed. Check the provider and destination, then try again."
    }
}

/**
 * Records one live stream into an output until a stop time: a plain HTTP stream (MPEG-TS) is
 * copied as it arrives; an HLS playlist is polled and its new segments are appended in order.
 * A capture that ends before the stop time, or at the byte limit, is partial; a failure before
 * any byte was written is thrown.
 */
class StreamCapture(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .followRedirects(true)
        .build(),
) {
    suspend fun record(
        url: String,
        output: OutputStream,
        stopAtMillis: Long,
        userAgent: String,
        maxBytes: Long,
        onProgress: (Long) -> Unit,
    ): CaptureResult = withContext(Dispatchers.IO) {
        val progress = CaptureProgress(output, stopAtMillis, maxBytes, onProgress)
        val completed = try {
            if (url.substringBefore('?').endsWith(".m3u8", ignoreCase = true)) {
                recordHls(url, userAgent, progress)
            } else {
                get(url, userAgent).use { response -> progress.copy(response.body.byteStream()) }
            }
        } catch (error: IOException) {
            // Bytes already written are kept as a partial recording; with none, the job fails.
            if (progress.written == 0L) throw error
            false
        }
        output.flush()
        onProgress(progress.written)
        val quotaReached = progress.written >= maxBytes
        CaptureResult(
            bytesWritten = progress.written,
            partial = quotaReached || !completed,
            message = if (quotaReached) "The 10 GB DVR storage quota is full" else null,
        )
    }

    /** True when the stop time was reached, false when the stream ended or the limit was hit. */
    private suspend fun recordHls(url: String, userAgent: String, progress: CaptureProgress): Boolean {
        var playlistUrl = url.toHttpUrl()
        val seen = HashSet<String>()
        while (System.currentTimeMillis() < progress.stopAtMillis) {
            val lines = get(playlistUrl.toString(), userAgent).use { it.body.string() }.lines().map(String::trim)
            val variant = lines.indexOfFirst { it.startsWith("#EXT-X-STREAM-INF") }
            if (variant >= 0) {
                // A master playlist: follow its first variant.
                playlistUrl = playlistUrl.resolve(lines.drop(variant + 1).first { it.isNotEmpty() && !it.startsWith("#") })
                    ?: throw IOException("Invalid HLS variant URL")
                continue
            }
            if (lines.any { it.startsWith("#EXT-X-KEY") && !it.contains("METHOD=NONE") }) {
                throw IOException("Encrypted HLS streams cannot be recorded")
            }
            for (segment in lines.filter { it.isNotEmpty() && !it.startsWith("#") }) {
                val segmentUrl = playlistUrl.resolve(segment)?.toString() ?: continue
                if (!seen.add(segmentUrl)) continue
                val finished = get(segmentUrl, userAgent).use { response -> progress.copy(response.body.byteStream()) }
                if (finished || progress.written >= progress.maxBytes) return finished
            }
            if (lines.any { it.startsWith("#EXT-X-ENDLIST") }) return false
            val targetSeconds = lines.firstOrNull { it.startsWith("#EXT-X-TARGETDURATION:") }
                ?.substringAfter(':')?.toLongOrNull() ?: 6L
            delay((targetSeconds * 500L).coerceIn(1_000L, 10_000L))
        }
        return true
    }

    private fun get(url: String, userAgent: String): Response {
        val response = client.newCall(Request.Builder().url(url).header("User-Agent", userAgent).build()).execute()
        if (!response.isSuccessful) {
            response.close()
            throw IOException("HTTP ${response.code}")
        }
        return response
    }

    private class CaptureProgress(
        val output: OutputStream,
        val stopAtMillis: Long,
        val maxBytes: Long,
        val onProgress: (Long) -> Unit,
    ) {
        var written = 0L
        private var lastReport = 0L

        /** Copies until the input ends (false), or the stop time or byte limit is reached (true). */
        suspend fun copy(input: InputStream): Boolean {
            val buffer = ByteArray(64 * 1024)
            while (true) {
                currentCoroutineContext().ensureActive()
                if (System.currentTimeMillis() >= stopAtMillis) return true
                if (written >= maxBytes) return false
                val read = input.read(buffer, 0, minOf(buffer.size.toLong(), maxBytes - written).toInt())
                if (read < 0) return false
                output.write(buffer, 0, read)
                written += read
                val now = System.currentTimeMillis()
                if (now - lastReport >= 2_000L) {
                    lastReport = now
                    onProgress(written)
                }
            }
        }
    }
}
