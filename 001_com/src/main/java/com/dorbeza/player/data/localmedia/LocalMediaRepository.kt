/*
 * Stores saved media sources and photo-frame slideshow options in AppSettings, and provides
 * helpers to sort and filter browsed items. Sources are kept as one string set in which each entry
 * is a dot-joined row of encoded fields. Every change reads the full list through sources(),
 * replaces or drops one entry, then writes the whole set back. Passwords go to
 * LocalMediaCredentials keyed by source id, not into the row. Slideshow options use separate keys,
 * storing booleans as 1/0 longs and enums by name.
 */
package com.dorbeza.player.data.localmedia

import com.dorbeza.player.util.AppSettings
import kotlin.random.Random

class LocalMediaRepository(
    private val settings: AppSettings,
) {
    /**
     * Rows that fail to decode are dropped without error, and the result is ordered
     * case-insensitively by name rather than by insertion.
     */
    fun sources(): List<SavedMediaSource> =
        settings.getStringSet("local_media_sources_v1", emptySet())
            .mapNotNull(::decodeSource)
            .sortedBy { it.name.lowercase() }

    /**
     * Each call decodes the whole stored set again, because nothing is cached.
     */
    fun source(id: String): SavedMediaSource? = sources().firstOrNull { it.id == id }

    fun save(source: SavedMediaSource, password: String? = null) {
        // Dropping any entry with the same id before appending makes this an upsert, which keeps
        // ids unique in the stored set.
        val next = sources().filterNot { it.id == source.id } + source
        settings.putStringSet("local_media_sources_v1", next.map(::encodeSource).toSet())
        // A null password leaves any stored credential untouched. So updateLastPath and
        // toggleFavourite, which call save without one, keep the existing password.
        if (password != null) LocalMediaCredentials.put(source.id, password)
    }

    fun remove(sourceId: String) {
        val next = sources().filterNot { it.id == sourceId }
        settings.putStringSet("local_media_sources_v1", next.map(::encodeSource).toSet())
        // The credential is cleared even if no source with this id was stored.
        LocalMediaCredentials.remove(sourceId)
    }

    fun updateLastPath(sourceId: String, path: String) {
        // An unknown id does nothing.
        source(sourceId)?.copy(lastPath = path)?.let { save(it) }
    }

    fun toggleFavourite(sourceId: String, path: String) {
        val source = source(sourceId) ?: return
        // A path that is present is removed and an absent one is added, so calling twice restores
        // the original set.
        val next = if (path in source.favouritePaths) source.favouritePaths - path else source.favouritePaths + path
        save(source.copy(favouritePaths = next))
    }

    /**
     * Numbers are clamped on read, so a stored interval of 2 gives 5 and 1000 gives 300. Missing
     * or unknown enum names fall back to the defaults shown, and a flag is true only when its
     * stored long is exactly 1.
     */
    fun photoFrameSettings(): PhotoFrameSettings =
        PhotoFrameSettings(
            order = enumValue(settings.getString("local_media_order", null), SlideshowOrder.SHUFFLE),
            intervalSeconds = settings.getLong("local_media_interval", 15L).toInt().coerceIn(5, 300),
            transition = enumValue(settings.getString("local_media_transition", null), TransitionStyle.CINEMATIC_ZOOM),
            transitionMillis = settings.getLong("local_media_transition_ms", 1500L).toInt().coerceIn(250, 5000),
            includeVideos = settings.getLong("local_media_videos", 1L) == 1L,
            videoSound = settings.getLong("local_media_video_sound", 0L) == 1L,
            includeSubfolders = settings.getLong("local_media_recursive", 0L) == 1L,
            recursionDepth = settings.getLong("local_media_depth", 0L).toInt().coerceIn(0, 99),
            preloadCount = settings.getLong("local_media_preload", 2L).toInt().coerceIn(1, 3),
            fitMode = enumValue(settings.getString("local_media_fit", null), PhotoFitMode.BLUR_FILL),
            metadataOverlay = enumValue(settings.getString("local_media_metadata", null), MetadataOverlay.MINIMAL),
            showClock = settings.getLong("local_media_clock", 0L) == 1L,
            wifiOnly = settings.getLong("local_media_wifi", 1L) == 1L,
            keepScreenAwake = settings.getLong("local_media_awake", 1L) == 1L
        )

    /**
     * Values are written as given, because clamping happens only in photoFrameSettings.
     */
    fun savePhotoFrameSettings(value: PhotoFrameSettings) {
        settings.putString("local_media_order", value.order.name)
        settings.putLong("local_media_interval", value.intervalSeconds.toLong())
        settings.putString("local_media_transition", value.transition.name)
        settings.putLong("local_media_transition_ms", value.transitionMillis.toLong())
        settings.putLong("local_media_videos", if (value.includeVideos) 1L else 0L)
        settings.putLong("local_media_video_sound", if (value.videoSound) 1L else 0L)
        settings.putLong("local_media_recursive", if (value.includeSubfolders) 1L else 0L)
        settings.putLong("local_media_depth", value.recursionDepth.toLong())
        settings.putLong("local_media_preload", value.preloadCount.toLong())
        settings.putString("local_media_fit", value.fitMode.name)
        settings.putString("local_media_metadata", value.metadataOverlay.name)
        settings.putLong("local_media_clock", if (value.showClock) 1L else 0L)
        settings.putLong("local_media_wifi", if (value.wifiOnly) 1L else 0L)
        settings.putLong("local_media_awake", if (value.keepScreenAwake) 1L else 0L)
    }

    companion object {
        /**
         * The suffix comes from nextInt with an exclusive upper bound, so it is a four-digit
         * number from 1000 to 9998.
         */
        fun newId(): String = "media-${System.currentTimeMillis()}-${Random.nextInt(1000, 9999)}"

        fun sort(items: List<LocalMediaItem>, sort: MediaSort): List<LocalMediaItem> {
            val folders = items.filter { it.mediaType == MediaType.FOLDER }
            val media = items.filterNot { it.mediaType == MediaType.FOLDER }
            // A missing modifiedAt sorts last in both date orders: MIN_VALUE is used when
            // descending and MAX_VALUE when ascending.
            val comparator = when (sort) {
                MediaSort.NAME -> compareBy<LocalMediaItem> { it.name.lowercase() }
                MediaSort.NEWEST_FIRST -> compareByDescending { it.modifiedAt ?: Long.MIN_VALUE }
                MediaSort.OLDEST_FIRST -> compareBy { it.modifiedAt ?: Long.MAX_VALUE }
            }

            // Folders always come before media, and both groups use the same comparator.
            // sortedWith is stable, so ties keep their input order.
            return folders.sortedWith(comparator) + media.sortedWith(comparator)
        }

        /**
         * Folders pass every filter, and media must match the filter's type unless the filter is
         * ALL.
         */
        fun filter(items: List<LocalMediaItem>, filter: MediaFilter): List<LocalMediaItem> =
            items.filter { item ->
                item.mediaType == MediaType.FOLDER ||
                    filter == MediaFilter.ALL ||
                    filter == MediaFilter.PHOTOS && item.mediaType == MediaType.PHOTO ||
                    filter == MediaFilter.VIDEOS && item.mediaType == MediaType.VIDEO
            }

        private fun encodeSource(source: SavedMediaSource): String = listOf(
            source.id,
            source.name,
            source.type.name,
            source.host,
            source.share,
            source.username,
            source.domain,
            source.startPath,
            source.treeUri,
            source.lastPath,
            source.favouritePaths.joinToString("\u001E")
        ).joinToString(".") { encodeField(it) }

        private fun decodeSource(encoded: String): SavedMediaSource? {
            val parts = encoded.split('.').map { decodeField(it) }
            // Rows with fewer than 10 fields are rejected. The favourites field at index 10 is
            // optional, and an empty one decodes to an empty set because blanks are filtered out.
            if (parts.size < 10) return null
            // An unknown type name makes valueOf throw, and runCatching turns that into null, so
            // sources() skips the row.
            return runCatching {
                SavedMediaSource(
                    id = parts[0],
                    name = parts[1],
                    type = LocalMediaSourceType.valueOf(parts[2]),
                    host = parts[3],
                    share = parts[4],
                    username = parts[5],
                    domain = parts[6],
                    startPath = parts[7],
                    treeUri = parts[8],
                    lastPath = parts[9],
                    favouritePaths = parts.getOrElse(10) { "" }
                        .split('\u001E')
                        .filter(String::isNotBlank)
                        .toSet()
                )
            }.getOrNull()
        }

        /**
         * Matching is by exact constant name, so a null or misspelled raw value returns the
         * fallback.
         */
        private fun <T : Enum<T>> enumValue(raw: String?, fallback: T): T =
            fallback.javaClass.enumConstants.firstOrNull { it.name == raw } ?: fallback
    }
}
