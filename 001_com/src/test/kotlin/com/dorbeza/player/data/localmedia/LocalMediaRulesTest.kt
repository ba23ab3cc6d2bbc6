/*
 * Checks three local media rules on a small fixed set of items. SlideshowEngine.arrange picks the
 * photos, and optionally the videos, out of a mixed list and orders them.
 * LocalMediaRepository.sort and filter reorder or narrow a listing but keep the folder ahead of
 * the files. thumbnail re-encodes PNGs that are not plain RGB so that Skia can decode them. The
 * four fields feed the first two tests, and the third test builds its own images in memory.
 */
package com.dorbeza.player.data.localmedia

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.jetbrains.skia.Image as SkiaImage
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test

/** The slideshow's order, the browser's sort and filter, and the photos' thumbnails. */
class LocalMediaRulesTest {
    private val folder = item("Trips", MediaType.FOLDER, 5)
    private val old = item("b.jpg", MediaType.PHOTO, 1)
    private val undated = item("a.jpg", MediaType.PHOTO, null)
    private val new = item("C.mp4", MediaType.VIDEO, 3)
    /**
     * Input order is folder, b.jpg, a.jpg, C.mp4, so SEQUENTIAL returns this order with the folder
     * taken out. The dates are 1 for b.jpg, none for a.jpg and 3 for C.mp4.
     */
    private val items = listOf(folder, old, undated, new)

    @Test
    fun slideshowTakesPhotosAndVideosInTheChosenOrder() {
        // includeVideos defaults to true here, so each call drops only the folder unless videos is
        // passed as false.
        fun arrange(order: SlideshowOrder, videos: Boolean = true) =
            SlideshowEngine.arrange(items, PhotoFrameSettings(order = order, includeVideos = videos)).map { it.name }
        assertEquals(listOf("b.jpg", "a.jpg", "C.mp4"), arrange(SlideshowOrder.SEQUENTIAL))
        assertEquals(listOf("b.jpg", "a.jpg"), arrange(SlideshowOrder.SEQUENTIAL, videos = false))
        // Items without a date go last either way.
        assertEquals(listOf("C.mp4", "b.jpg", "a.jpg"), arrange(SlideshowOrder.NEWEST_FIRST))
        // Oldest first puts b.jpg (date 1) before C.mp4 (date 3). a.jpg has no modifiedAt, so it
        // still trails.
        assertEquals(listOf("b.jpg", "C.mp4", "a.jpg"), arrange(SlideshowOrder.OLDEST_FIRST))
        // Twenty photos dated 1 to 20 give enough room for the shuffled order to differ from the
        // input order.
        val many = (1..20).map { item("$it.jpg", MediaType.PHOTO, it.toLong()) }
        val shuffle = PhotoFrameSettings(order = SlideshowOrder.SHUFFLE)
        val shuffled = SlideshowEngine.arrange(many, shuffle, shuffleSeed = 7)
        // The same seed must give the same order. The set comparison shows the shuffle neither
        // drops nor invents items.
        assertEquals(shuffled, SlideshowEngine.arrange(many, shuffle, shuffleSeed = 7))
        assertEquals(many.toSet(), shuffled.toSet())
        assertNotEquals(many, shuffled)
    }

    @Test
    fun browserKeepsFoldersFirstAndThroughEveryFilter() {
        fun sort(by: MediaSort) = LocalMediaRepository.sort(items, by).map { it.name }
        // NAME ignores case: a.jpg, b.jpg, C.mp4. A plain character-code sort would put C.mp4
        // first, because uppercase letters come before lowercase ones.
        assertEquals(listOf("Trips", "a.jpg", "b.jpg", "C.mp4"), sort(MediaSort.NAME))
        assertEquals(listOf("Trips", "C.mp4", "b.jpg", "a.jpg"), sort(MediaSort.NEWEST_FIRST))
        assertEquals(listOf("Trips", "b.jpg", "C.mp4", "a.jpg"), sort(MediaSort.OLDEST_FIRST))
        fun filter(by: MediaFilter) = LocalMediaRepository.filter(items, by).map { it.name }
        // ALL keeps the input order unchanged.
        assertEquals(listOf("Trips", "b.jpg", "a.jpg", "C.mp4"), filter(MediaFilter.ALL))
        // PHOTOS and VIDEOS still return the folder, which stays at the head of the list.
        assertEquals(listOf("Trips", "b.jpg", "a.jpg"), filter(MediaFilter.PHOTOS))
        assertEquals(listOf("Trips", "C.mp4"), filter(MediaFilter.VIDEOS))
    }

    /** A PNG with alpha and a 16-bit PNG become thumbnails that the screens' decoder (Skia) reads. */
    @Test
    fun photosThatAreNotPlainRgbBecomeJpegs() {
        // TYPE_INT_ARGB carries an alpha channel and TYPE_USHORT_GRAY is 16-bit grayscale. Each
        // one is written to bytes as a 40 by 30 PNG.
        for (type in listOf(BufferedImage.TYPE_INT_ARGB, BufferedImage.TYPE_USHORT_GRAY)) {
            val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(40, 30, type), "png", it) }.toByteArray()
            // thumbnail takes a function that opens a fresh stream, plus a size limit. The !!
            // fails the test if no thumbnail comes back.
            val thumbnail = runBlocking { thumbnail({ png.inputStream() }, 2560) }!!
            // 2560 is above 40, and the width stays 40, so the image is not scaled up when it is
            // under the limit.
            assertEquals(40, SkiaImage.makeFromEncoded(thumbnail.bytes).width)
        }
    }

    /**
     * id, path and name all reuse the given name under source "s"; only the type and modifiedAt
     * vary between fixtures.
     */
    private fun item(name: String, type: MediaType, modifiedAt: Long?) =
        LocalMediaItem(id = name, sourceId = "s", path = name, name = name, mediaType = type, modifiedAt = modifiedAt)
}
