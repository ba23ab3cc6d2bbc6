package com.dorbeza.player.data.localmedia

/**
 * Lists the levels of metadata shown over media, from off to detailed.
 */
enum class MetadataOverlay { OFF, MINIMAL, STANDARD, DETAILED }
