/*
 * Persists the last played channel under four fixed settings keys: save writes them, load reads
 * them back with defaults, and clear removes them.
 */
package com.dorbeza.player.data.playback

import com.dorbeza.player.util.AppSettings

class LastPlayedChannelStore(
    private val settings: AppSettings
) {
    fun save(state: LastPlayedChannelState) {
        settings.putLong(KEY_CHANNEL_ID, state.channelId)
        settings.putLong(KEY_PLAYLIST_ID, state.playlistId)
        settings.putString(KEY_SELECTED_GROUP, state.selectedGroup)
        settings.putString(KEY_CONTENT_SECTION, state.contentSection)
    }

    /**
     * Returns null unless both ids are positive, so a missing id (read as 0) means nothing is
     * restored.
     */
    fun load(): LastPlayedChannelState? {
        val channelId = settings.getLong(KEY_CHANNEL_ID, 0L)
        val playlistId = settings.getLong(KEY_PLAYLIST_ID, 0L)
        if (channelId <= 0L || playlistId <= 0L) return null
        // A missing or blank group falls back to "All", and a missing or blank section falls back
        // to "LIVE", so a stored group of "  " loads as "All".
        return LastPlayedChannelState(
            channelId = channelId,
            playlistId = playlistId,
            selectedGroup = settings.getString(KEY_SELECTED_GROUP, "All")?.ifBlank { "All" } ?: "All",
            contentSection = settings.getString(KEY_CONTENT_SECTION, "LIVE")
                ?.ifBlank { "LIVE" } ?: "LIVE"
        )
    }

    /**
     * Removes every key that save writes.
     */
    fun clear() {
        settings.remove(KEY_CHANNEL_ID)
        settings.remove(KEY_PLAYLIST_ID)
        settings.remove(KEY_SELECTED_GROUP)
        settings.remove(KEY_CONTENT_SECTION)
    }

    companion object {
        const val KEY_CHANNEL_ID = "last_played_channel_id"
        const val KEY_PLAYLIST_ID = "last_played_channel_playlist_id"
        const val KEY_SELECTED_GROUP = "last_played_channel_group"
        const val KEY_CONTENT_SECTION = "last_played_channel_section"
    }
}
