/*
 * Posts one diagnostic event as a small JSON object to an endpoint read once from a system
 * property, using one OkHttp client per instance. The caller passes an area name and string
 * details. The details are escaped into JSON by hand, and the request is queued asynchronously.
 * The caller's failure callback runs on a network error or a non-success status.
 */
package com.dorbeza.player.data.backend

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Minimal client for sending diagnostics to an external AI endpoint.
 * Nothing is sent while [endpoint] is blank; -Ddorbeza.diagnosticsEndpoint sets it.
 */
class AiDiagnosticsClient {
    /**
     * Trimming makes a whitespace-only property count as blank, so it also turns sending off.
     */
    private val endpoint = (System.getProperty("dorbeza.diagnosticsEndpoint") ?: " ").trim()
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    fun sendDiagnostic(area: String, details: Map<String, String>, onFailure: (Throwable) -> Unit) {
        if (endpoint.isBlank()) return

        val detailsJson = details.entries.joinToString(",") {
            "\"${it.key}\":\"${it.value.replace("\\", "\\\\").replace("\"", "\\\"").replace(Regex("[\\x00-\\x1f]")) { m -> "\\u%04x".format(m.value[0].code) }}\""
        }
        val body = """{"app":"DorbeZa","area":"$area","version":"1.9.3","details":{$detailsJson}}""".toRequestBody(
            "application/json; charset=utf-8".toMediaType()
        )

        val request = Request.Builder()
            .url(endpoint)
            .post(body)
            .build()

        // enqueue returns at once, and the callbacks below run later on OkHttp's own threads, so
        // onFailure is not called on the caller's thread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                onFailure(e)
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response on every path; a successful status reports nothing back
                // to the caller.
                response.use {
                    if (!response.isSuccessful) {
                        onFailure(IOException("Unexpected code $response"))
                    }
                }
            }
        })
    }
}
