package com.dorbeza.player.viewmodel

import androidx.lifecycle.ViewModel
import com.dorbeza.player.data.model.ChannelContentType
import java.util.Locale

class AppViewModel : ViewModel() {

    /**
     * A fixed locale keeps the key text the same whatever the device language.
     */
    private fun playbackProgressUrlKey(type: ChannelContentType, url: String): String = "vod_progress_${type.name.lowercase(Locale.UK)}_${url.stablePositiveHash()}"

    internal fun playbackProgressIdentity(
        type: ChannelContentType,
        name: String,
        groupTitle: String?
    ): String {
        val normalizedName = name.normalizedProgressText()
        // A null group gives the same key as an empty one.
        val normalizedGroup = groupTitle.orEmpty().normalizedProgressText()
        return "vod_progress_${type.name.lowercase(Locale.UK)}_${"$normalizedName|$normalizedGroup".stablePositiveHash()}"
    }

    // Polynomial hash that stays the same across runs, masked to a non-negative value
    private fun String.stablePositiveHash(): Long {
        var hash = 1125899906842597L
        for (ch in this) hash = 31 * hash + ch.code
        // Clearing the sign bit keeps the result non-negative even for Long.MIN_VALUE, where abs
        // would not.
        return hash and Long.MAX_VALUE
    }

    companion object {
        private fun groupFilterKey(playlistId: Long): String = "playlist_group_filter_$playlistId"
    }
}
