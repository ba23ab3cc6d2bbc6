package com.dorbeza.player.util

/**
 * Key-value store for app preferences; the desktop build backs it with java.util.prefs
 * (DesktopAppSettings).
 */
interface AppSettings {
    fun getLong(key: String, defaultValue: Long): Long
    fun putLong(key: String, value: Long)
    fun getString(key: String, defaultValue: String?): String?
    fun putString(key: String, value: String)
    fun getStringSet(key: String, defaultValue: Set<String>): Set<String>
    fun putStringSet(key: String, value: Set<String>)
    fun remove(key: String)

    /**
     * Read from the string form, so "true"/"false" written with putString count; anything else
     * yields the default.
     */
    fun getBoolean(key: String, defaultValue: Boolean): Boolean =
        getString(key, null)?.toBooleanStrictOrNull() ?: defaultValue
}
