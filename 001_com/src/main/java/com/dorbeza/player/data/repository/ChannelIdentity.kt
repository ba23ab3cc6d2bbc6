/*
 * Builds a stable key that identifies a channel from its content type, tvg id and stream URL. It
 * tries sources in a fixed order: the tvg id, an Xtream-style id in the path, the series_id or
 * stream_id query, and a path id after a live, movie or series segment. Failing those, it hashes
 * the URL with volatile query parameters removed, or hashes the raw string if OkHttp cannot parse
 * it. The key's prefix names the source used. newChannelUid gives a random id unrelated to this
 * key.
 */
package com.dorbeza.player.data.repository

import com.dorbeza.player.data.model.ChannelContentType
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import java.security.MessageDigest
import java.util.UUID

internal fun channelIdentityKey(contentType: ChannelContentType, tvgId: String?, streamUrl: String): String {
    val kind = contentType.name.lowercase()
    val tvg = tvgId.normalizedIdentityPart()
    // A non-blank tvg id wins over any URL, so two URLs that share a tvg id give one key.
    if (tvg.isNotEmpty()) return "tvg:$kind:$tvg"

    val path = streamUrl.substringBefore('?').substringBefore('#').trimEnd('/')
    val lowerPath = path.lowercase()
    val segmentKind = when {
        "/series/" in lowerPath -> "series"
        "/movie/" in lowerPath -> "movie"
        "/live/" in lowerPath -> "live"
        else -> null
    }
    if (segmentKind != null) {
        // If the last segment has no dot, substringBeforeLast returns the whole segment.
        val id = path.substringAfterLast('/').substringBeforeLast('.', path.substringAfterLast('/')).normalizedIdentityPart()
        if (id.isNotEmpty()) return "xtream:$kind:$id"
    }

    val url = streamUrl.toHttpUrlOrNull()
    if (url != null) {
        val query = url.queryParameter("series_id").normalizedIdentityPart()
        // This uses the literal "series" rather than kind, so the key ignores the content type.
        if (query.isNotEmpty()) return "xtream:series:$query"
        val id = url.queryParameter("stream_id").normalizedIdentityPart()
        if (id.isNotEmpty()) return "xtream:$kind:$id"
        val segments = url.pathSegments.filter { it.isNotBlank() }
        val index = segments.indexOfLast { segment ->
            segment.equals("live", ignoreCase = true) ||
                segment.equals("movie", ignoreCase = true) ||
                segment.equals("series", ignoreCase = true)
        }
        val pathId = segments.lastOrNull()?.substringBeforeLast('.', segments.last()).normalizedIdentityPart()
        if (index >= 0 && pathId.isNotEmpty()) return "xtream:$kind:$pathId"
        // Query parameters that vary between sessions are stripped before hashing.
        val volatileQuerySuffixes = setOf("username", "password", "token", "auth", "auth_token", "access_token", "expires", "expiry", "signature", "sig", "key")
        // Removing the fragment and credential or expiry parameters keeps the SHA-256 the same
        // across sessions.
        val canonical = url.newBuilder()
            .fragment(null)
            .apply { volatileQuerySuffixes.forEach(::removeAllQueryParameters) }
            .build()
        return "url:$kind:${canonical.toString().sha256()}"
    }
    // This runs when toHttpUrlOrNull rejects the string, for example when it has a scheme other
    // than http or https.
    return "raw:$kind:${streamUrl.trim().sha256()}"
}

internal fun newChannelUid(): String = UUID.randomUUID().toString()

/**
 * Maps null to an empty string and lowercases, so " Foo  Bar " becomes "foo bar".
 */
private fun String?.normalizedIdentityPart(): String = this.orEmpty()
    .trim()
    .lowercase()
    .replace(identityWhitespaceRegex, " ")

private val identityWhitespaceRegex = Regex("\\s+")

private fun String.sha256(): String {
    val bytes = MessageDigest.getInstance("SHA-256").digest(toByteArray())
    // Lowercase hex, two digits per byte, gives 64 characters.
    return bytes.joinToString("") { "%02x".format(it) }
}
