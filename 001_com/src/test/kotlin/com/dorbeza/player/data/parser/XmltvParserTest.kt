/*
 * Feeds XmltvParser an XMLTV document whose times are built around the current hour, then gathers
 * every programme batch it passes to the callback. The checks cover titles, channel names taken
 * from display-name or from the id, UTC offsets, and programmes that ended hours ago being
 * dropped. All times are relative to now, so the age cutoff applies the same way whenever the test
 * runs.
 */
package com.dorbeza.player.data.parser

import com.dorbeza.player.data.model.EpgProgrammeEntity
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class XmltvParserTest {
    /**
     * Formats epoch millis in the XMLTV yyyyMMddHHmmss pattern in UTC. Each offset is written
     * separately in the XML.
     */
    private val format = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    private val hour = 3_600_000L
    /**
     * The current time is cut down to the whole hour, so 10:47 becomes 10:00 and every hour step
     * gives a round timestamp.
     */
    private val base = System.currentTimeMillis() / hour * hour

    private fun at(millis: Long) = format.format(millis)

    @Test
    fun readsOffsetsNamesAndDropsProgrammesThatEndedLongAgo() {
        val xml = """
            <tv>
              <programme channel="late.id" start="${at(base)} +0000" stop="${at(base + hour)} +0000"><title>Before its channel</title></programme>
              <channel id="news.uk"><display-name>News One</display-name></channel>
              <channel id="late.id"><display-name>Late</display-name></channel>
              <programme channel="news.uk" start="${at(base + hour)} +01:00" stop="${at(base + 2 * hour)} +0100">
                <title>Headlines</title><sub-title>Part 1</sub-title><desc>World news</desc>
              </programme>
              <programme channel="news.uk" start="${at(base + 2 * hour)}" stop="${at(base + 3 * hour)}"><title></title></programme>
              <programme channel="news.uk" start="${at(base - 9 * hour)}" stop="${at(base - 7 * hour)}"><title>Old</title></programme>
            </tv>
        """.trimIndent()
        val batches = mutableListOf<List<EpgProgrammeEntity>>()
        // 7L is the playlist id stamped on each programme. batches::add collects each batch, and
        // flatten gives one list in the order the document lists the programmes.
        XmltvParser().parse(xml.byteInputStream(), 7L, batches::add)
        val programmes = batches.flatten()

        // The empty title becomes "Programme". "Old" ended seven hours before base and is missing.
        assertEquals(listOf("Before its channel", "Headlines", "Programme"), programmes.map { it.title })
        // A programme read before its channel element is named by the id.
        assertEquals(listOf("late.id", "News One", "News One"), programmes.map { it.channelName })
        val headlines = programmes[1]
        assertEquals(listOf(7L, "news.uk", "Part 1", "World news"),
            listOf(headlines.playlistId, headlines.channelId, headlines.subtitle, headlines.description))
        // "+01:00" is one hour ahead of UTC; a time without an offset is UTC.
        assertEquals(base, headlines.startMillis)
        // The third programme has no offset, so its written time of base + 2 hours is taken as UTC
        // unchanged.
        assertEquals(base + 2 * hour, programmes[2].startMillis)
    }
}
