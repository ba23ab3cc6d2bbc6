/*
 * Masks credentials and URLs in text before it is logged, using four regex passes in a fixed
 * order.
 */
package com.dorbeza.player.util

private val credentialQuery = Regex("""(?i)(username|user|password|pass|token|access_token|api_key|signature|sig|authorization)=([^&\s]+)""")
private val credentialJson = Regex("""(?i)("(?:username|user|password|pass|token|access_token|api_key|signature|sig|authorization)"\s*:\s*")[^"]*(")""")
private val xtreamCredentialPath = Regex("""(?i)(https?://[^/\s]+/(?:live|movie|series)/)[^/\s]+/[^/\s]+/""")
private val absoluteUrl = Regex("""(?i)(?:https?|smb|nfs|content|file)://[^\s\"'<>]+""")

/**
 * The key passes keep the key name and mask only the value, as in "token=abc" becoming
 * "token=***"; the last pass then replaces any whole URL, so credentials outside URLs are still
 * masked.
 */
fun redactSensitiveText(value: String): String =
    value
        .replace(credentialQuery) { "${it.groupValues[1]}=***" }
        .replace(credentialJson) { "${it.groupValues[1]}***${it.groupValues[2]}" }
        .replace(xtreamCredentialPath) { "${it.groupValues[1]}***/***/" }
        .replace(absoluteUrl, "[REDACTED_URL]")

/**
 * Null gives an empty string.
 */
fun redactMediaUrl(url: String?): String = url?.let(::redactSensitiveText).orEmpty()

/**
 * Extension form of [redactSensitiveText], as most callers write it.
 */
@JvmName("redactSensitiveTextOf")
fun String.redactSensitiveText(): String = redactSensitiveText(this)
