/*
 * Persists a NasShareConfig in AppSettings under keys that share one prefix. Numbers are stored as
 * longs. load falls back to SMB, no port and 1000 for uid and gid when values are missing.
 */
package com.dorbeza.player.data.recording

import com.dorbeza.player.util.AppSettings

object NasShareConfigStore {
    private const val PREFIX = "recording_nas_share_"

    fun load(settings: AppSettings): NasShareConfig {
        // A stored name that is not a NasProtocol constant makes valueOf throw, and the load then
        // falls back to SMB.
        val protocol = runCatching {
            NasProtocol.valueOf(settings.getString("${PREFIX}protocol", NasProtocol.SMB.name).orEmpty())
        }.getOrDefault(NasProtocol.SMB)
        // A stored 0 or any value outside 1..65535 becomes null, meaning no explicit port.
        val port = settings.getLong("${PREFIX}port", 0).toInt().takeIf { it in 1..65535 }
        return NasShareConfig(
            protocol = protocol,
            host = settings.getString("${PREFIX}host", "").orEmpty(),
            port = port,
            share = settings.getString("${PREFIX}share", "").orEmpty(),
            folder = settings.getString("${PREFIX}folder", "").orEmpty(),
            username = settings.getString("${PREFIX}username", "").orEmpty(),
            password = settings.getString("${PREFIX}password", "").orEmpty(),
            domain = settings.getString("${PREFIX}domain", "").orEmpty(),
            uid = settings.getLong("${PREFIX}uid", 1000L).toInt(),
            gid = settings.getLong("${PREFIX}gid", 1000L).toInt(),
        )
    }

    fun save(settings: AppSettings, config: NasShareConfig) {
        settings.putString("${PREFIX}protocol", config.protocol.name)
        settings.putString("${PREFIX}host", config.host)
        // A null port is written as 0, so load reads it back as null.
        settings.putLong("${PREFIX}port", config.port?.toLong() ?: 0L)
        settings.putString("${PREFIX}share", config.share)
        settings.putString("${PREFIX}folder", config.folder)
        settings.putString("${PREFIX}username", config.username)
        settings.putString("${PREFIX}password", config.password)
        settings.putString("${PREFIX}domain", config.domain)
        settings.putLong("${PREFIX}uid", config.uid.toLong())
        settings.putLong("${PREFIX}gid", config.gid.toLong())
    }
}
