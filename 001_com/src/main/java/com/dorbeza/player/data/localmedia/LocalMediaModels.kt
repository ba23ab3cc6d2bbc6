package com.dorbeza.player.data.localmedia

import java.util.Base64

/**
 * Turns text into URL-safe, unpadded Base64 of its UTF-8 bytes.
 */
fun encodeField(value: String): String =
    Base64.getUrlEncoder().withoutPadding().encodeToString(value.toByteArray(Charsets.UTF_8))

/**
 * Input that is not valid Base64 returns an empty string instead of throwing.
 */
fun decodeField(value: String): String =
    runCatching { String(Base64.getUrlDecoder().decode(value), Charsets.UTF_8) }.getOrDefault("")
