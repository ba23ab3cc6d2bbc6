/*
 * Seals chosen preference values with Windows DPAPI through JNA's Crypt32Util and opens them
 * again. Only keys shaped like vod_progress_…_url are covered. Sealed text is a fixed prefix plus
 * Base64 of the protected bytes. Off Windows, seal and open return the value unchanged, so nothing
 * gets the prefix. Failures return null, which DesktopAppSettings treats as skipping the write or
 * using the default.
 */
package com.dorbeza.player.util

import com.sun.jna.platform.win32.Crypt32Util
import java.util.Base64

object DesktopPlaybackSecrets {
    private const val prefix = "sealed:windows:v1:"

    fun protects(name: String): Boolean = name.startsWith("vod_progress_") && name.endsWith("_url")

    fun isSealed(value: String): Boolean = value.startsWith(prefix)

    // The key name is sealed along with the value so a blob cannot be moved to another key.
    fun seal(name: String, value: String): String? {
        if (!isWindows()) return value
        return runCatching {
            val plaintext = "$name\u0000$value".toByteArray(Charsets.UTF_8)
            prefix + Base64.getEncoder().encodeToString(Crypt32Util.cryptProtectData(plaintext))
        }.getOrNull()
    }

    fun open(name: String, value: String): String? {
        if (!isWindows()) return value
        return runCatching {
            val decoded = String(
                Crypt32Util.cryptUnprotectData(Base64.getDecoder().decode(value.removePrefix(prefix))),
                Charsets.UTF_8
            )
            val separator = decoded.indexOf('\u0000')
            if (separator < 0 || decoded.substring(0, separator) != name) null
            else decoded.substring(separator + 1)
        }.getOrNull()
    }

    private fun isWindows(): Boolean = System.getProperty("os.name").lowercase().startsWith("windows")
}
