package com.dorbeza.player.data.portal

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

class WebsiteReleaseClient {
    private val client = OkHttpClient.Builder()
        .callTimeout(5, TimeUnit.SECONDS)
        .build()

    /**
     * Null on a non-success status, no version found in the page, or any thrown error, including
     * the five-second call timeout.
     */
    suspend fun latestRelease(): WebsiteRelease? = withContext(Dispatchers.IO) {
        runCatching {
            val request = Request.Builder()
                .url("https://app-updates.example/releases/")
                .build()
            // use closes the response even when the block returns null early.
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
