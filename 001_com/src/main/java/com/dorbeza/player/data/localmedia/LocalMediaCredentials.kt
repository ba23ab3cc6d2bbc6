/*
 * Stores per-source passwords in the system keyring under one fixed service name, and falls back
 * to an in-memory map when a keyring call throws. Reads try the keyring first, and a successful
 * keyring write clears the memory entry.
 */
package com.dorbeza.player.data.localmedia

import com.github.javakeyring.Keyring
import java.util.concurrent.ConcurrentHashMap

object LocalMediaCredentials {
    private const val SERVICE = "tv.dorbeza.player.localmedia"

    // Holds passwords in memory when the system keyring can't be used.
    private val memoryFallback = ConcurrentHashMap<String, String>()

    fun put(sourceId: String, password: String) {
        // A blank password deletes any stored entry instead of saving it.
        if (password.isBlank()) {
            remove(sourceId)
            return
        }
        runCatching {
            Keyring.create().use { keyring ->
                keyring.setPassword(SERVICE, sourceId, password)
            }
        }.onFailure {
            memoryFallback[sourceId] = password
        }.onSuccess {
            memoryFallback.remove(sourceId)
        }
    }

    fun get(sourceId: String): String? =
        runCatching {
            Keyring.create().use { keyring ->
                keyring.getPassword(SERVICE, sourceId)
            }
        }.getOrNull() ?: memoryFallback[sourceId]

    fun remove(sourceId: String) {
        // Keyring errors are swallowed, so the memory entry is still cleared.
        runCatching {
            Keyring.create().use { keyring ->
                keyring.deletePassword(SERVICE, sourceId)
            }
        }
        memoryFallback.remove(sourceId)
    }
}
