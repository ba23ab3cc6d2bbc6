/*
 * Fetches a release listing page and extracts the newest APK version and its build code.
 * latestRelease issues the request on the IO dispatcher, picks the highest version among APK links
 * using compareReleaseVersions, then searches for build JSON links naming that exact version.
 * Failures, non-success statuses or no version yield null.
 */
package com.dorbeza.player.data.portal

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

class WebsiteReleaseClient {
    /**
     * The call timeout bounds the whole request, including reading the body.
     */
    private val client = OkHttpClient.Builder()
        .callTimeout(5, TimeUnit.SECONDS)
        .build()

    suspend fun latestRelease(): WebsiteRelease? = withContext(Dispatchers.IO) {
        runCatching {
            // The system property "dorbeza.releasesUrl", when set, points the check elsewhere.
            val request = Request.Builder()
                .url(System.getProperty("dorbeza.releasesUrl")?.takeIf(String::isNotBlank) ?: "https://app-updates.example/releases/")
                .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext null
                // Only the first 512 KiB of the page are read.
                val html = response.peekBody(512 * 1024).string()
                val version = latestWebsiteApkVersion(html) ?: return@withContext null
                WebsiteRelease(version = version, buildCode = websiteBuildCode(html, version))
            }
        }.getOrNull()
    }
}

private const val ReleasePrefix = "DorbeZa-v"

/**
 * Yields a code only when all matching links for this version agree on one positive number: builds
 * 12 and 12 give 12, while 12 and 13 give null.
 */
fun websiteBuildCode(listing: String, version: String): Int? = Regex(
    """href=["'](?:/releases/)?$ReleasePrefix${Regex.escape(version)}-build-(\d+)\.json["']""",
    RegexOption.IGNORE_CASE,
).findAll(listing)
    .mapNotNull { match -> match.groupValues[1].toIntOrNull()?.takeIf { it > 0 } }
    .distinct()
    .singleOrNull()

fun latestWebsiteApkVersion(listing: String): String? = Regex(
    """href=["'](?:/releases/)?$ReleasePrefix(\d+\.\d+\.\d+)-release\.apk["']""",
    RegexOption.IGNORE_CASE,
).findAll(listing)
    .map { match -> match.groupValues[1] }
    .maxWithOrNull(::compareReleaseVersions)

/**
 * Malformed versions rank lower; otherwise the three parts compare numerically, so 1.10.0 beats
 * 1.9.0.
 */
fun compareReleaseVersions(first: String, second: String): Int {
    val left = first.split('.').map { it.toIntOrNull() ?: return@compareReleaseVersions -1 }
    val right = second.split('.').map { it.toIntOrNull() ?: return@compareReleaseVersions 1 }
    if (left.size != 3) return -1
    if (right.size != 3) return 1
    return left.zip(right).firstOrNull { (a, b) -> a != b }?.let { (a, b) -> a.compareTo(b) } ?: 0
}
