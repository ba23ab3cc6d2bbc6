/*
 * parseXtreamJsonArray reads a JSON array from a stream and calls the callback once for each
 * object element, turning it into an XtreamJsonRecord. The test shows that numbers become text,
 * fields that are absent keep their defaults, and elements that are not objects are skipped.
 */
package com.dorbeza.player.data.parser

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class XtreamJsonStreamParserTest {
    @Test
    fun readsEveryFieldAsTextAndSkipsEntriesThatAreNotObjects() {
        val records = mutableListOf<XtreamJsonRecord>()
        // The string "junk" and the number 7 sit between the two objects, and the object after
        // them is still read.
        parseXtreamJsonArray(
            """[{"stream_id": 12, "name": "News", "stream_icon": "http://i/n.png", "category_id": 3, "epg_channel_id": "news.uk"},
               "junk", 7,
               {"series_id": "9", "cover": "http://i/c.jpg", "container_extension": "mkv"}]""".byteInputStream(),
        ) { records += it }
        assertEquals(
            listOf(
                XtreamJsonRecord(streamId = "12", name = "News", streamIcon = "http://i/n.png", categoryId = "3", epgChannelId = "news.uk"),
                XtreamJsonRecord(seriesId = "9", cover = "http://i/c.jpg", containerExtension = "mkv"),
            ),
            records,
        )
    }
}
