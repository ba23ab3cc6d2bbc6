package com.dorbeza.player.data.localmedia

/**
 * Lists the orderings offered for a media listing: by name or by age.
 */
enum class MediaSort { NAME, NEWEST_FIRST, OLDEST_FIRST }
