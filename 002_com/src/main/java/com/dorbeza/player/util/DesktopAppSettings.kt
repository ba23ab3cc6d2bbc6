/*
 * Stores app settings in the Java user preferences node for the player. Values under keys that
 * DesktopPlaybackSecrets protects are sealed on write and opened on read. The constructor seals
 * protected values that are already stored as plain text. String sets are stored as one string
 * joined with a triple-pipe separator.
 */
package com.dorbeza.player.util

import java.util.prefs.Preferences

class DesktopAppSettings : AppSettings {
    private val prefs = Preferences.userRoot().node("com.dorbeza.player")

    init {
        // Seal protected values that were stored before sealing was in place.
        prefs.keys().filter(DesktopPlaybackSecrets::protects).forEach { key ->
            val stored = prefs.get(key, null) ?: return@forEach
            if (!DesktopPlaybackSecrets.isSealed(stored)) {
                // If sealing fails, the plain value stays as stored and is retried on the next
                // start.
                DesktopPlaybackSecrets.seal(key, stored)?.let { prefs.put(key, it) }
            }
        }
    }

    override fun getLong(key: String, defaultValue: Long): Long = prefs.getLong(key, defaultValue)
    override fun putLong(key: String, value: Long) = prefs.putLong(key, value)
    override fun getString(key: String, defaultValue: String?): String? {
        val stored = prefs.get(key, null) ?: return defaultValue
        return if (DesktopPlaybackSecrets.protects(key) && DesktopPlaybackSecrets.isSealed(stored)) {
            // A sealed value that cannot be opened (decode failure or a different key name inside)
            // reads back as the default.
            DesktopPlaybackSecrets.open(key, stored) ?: defaultValue
        } else stored
    }

    override fun putString(key: String, value: String) {
        val stored = if (DesktopPlaybackSecrets.protects(key)) {
            // If sealing fails, the write is dropped and any earlier stored value stays.
            DesktopPlaybackSecrets.seal(key, value) ?: return
        } else value
        prefs.put(key, stored)
    }

    override fun getStringSet(key: String, defaultValue: Set<String>): Set<String> {
        val str = prefs.get(key, null) ?: return defaultValue
        // Empty pieces are dropped, so a stored empty string reads back as an empty set.
        return str.split("|||").filter { it.isNotEmpty() }.toSet()
    }

    override fun putStringSet(key: String, value: Set<String>) {
        prefs.put(key, value.joinToString("|||"))
    }

    override fun remove(key: String) = prefs.remove(key)
}
