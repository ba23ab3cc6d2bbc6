/*
 * Runs M3uParser over hand-written playlist text. parsePlaylist turns a sequence of lines into
 * channels plus the header's guide URL and a sawContent flag. detectEpgUrl reads only the guide
 * URL out of the header text. parse returns the channels for a text in which each entry is
 * classified by its EXTINF line and stream URL. The second test feeds one EXTINF line and one URL
 * per call and reads the single resulting channel.
 */
package com.dorbeza.player.data.parser

import com.dorbeza.player.data.model.ChannelContentType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class M3uParserTest {
    private val parser = M3uParser()

    @Test
    fun readsAttributesNamesAndTheHeaderGuideUrl() {
        // The input covers two headers, an option line between an EXTINF and its URL, a URL with
        // no EXTINF, a line that is not a URL, and a final EXTINF with no URL.
        val playlist = parser.parsePlaylist(
            """
            #EXTM3U x-tvg-url="http://guide/first.xml"
            #EXTM3U url-tvg="http://guide/second.xml"
            #EXTINF:-1 tvg-id="news.uk" tvg-name="News One" tvg-logo="http://logo/n.png" group-title="UK | News",Old, News One HD
            #EXTVLCOPT:http-user-agent=x
            http://host/live/u/p/1.ts
            #EXTINF:-1 tvg-id=plain group-title="",
            http://host/stream/two.m3u8?token=1
            http://host/no-extinf.ts
            not a stream line
            #EXTINF:-1,Lost entry
            """.trimIndent().lineSequence(),
        )
        // The first header's x-tvg-url wins over the second header's url-tvg.
        assertEquals("http://guide/first.xml", playlist.epgUrl)
        // The name keeps everything after the comma that ends the attributes, including a second
        // comma. An empty name falls back to the URL's last path segment without its query, so
        // two.m3u8. A bare URL becomes a channel too, while the text line and the trailing "Lost
        // entry" make none.
        assertEquals(listOf("Old, News One HD", "two.m3u8", "no-extinf.ts"), playlist.channels.map { it.name })
        val news = playlist.channels[0]
        // The #EXTVLCOPT line between the EXTINF and the URL does not take the place of the stream
        // URL.
        assertEquals("http://host/live/u/p/1.ts", news.streamUrl)
        assertEquals(listOf("news.uk", "News One", "http://logo/n.png", "UK | News"),
            listOf(news.tvgId, news.tvgName, news.logoUrl, news.groupTitle))
        // An empty quoted group counts as no group; an unquoted attribute runs to the next space.
        assertNull(playlist.channels[1].groupTitle)
        assertEquals("plain", playlist.channels[1].tvgId)
        // detectEpgUrl also accepts the tvg-url spelling without quotes.
        assertEquals("http://guide/epg.xml", parser.detectEpgUrl("#EXTM3U tvg-url=http://guide/epg.xml\n"))
        // Lines that are empty or only spaces do not count as content.
        assertFalse(parser.parsePlaylist(sequenceOf("", "   ")).sawContent)
    }

    @Test
    fun infersTheContentTypeFromAdultSportPathEpisodeGroupAndDuration() {
        // single() fails the test unless exactly one channel comes out of each EXTINF and URL
        // pair.
        fun type(extinf: String, url: String) = parser.parse("$extinf\n$url").single().contentType
        // A /series/ path segment makes a series and a /movie/ segment makes a movie, whatever the
        // scheme, as the rtmp case shows.
        assertEquals(ChannelContentType.SERIES, type("#EXTINF:-1,Show", "http://h/series/u/p/5.mkv"))
        assertEquals(ChannelContentType.MOVIE, type("#EXTINF:-1,Film", "http://h/movie/u/p/6.mp4"))
        assertEquals(ChannelContentType.MOVIE, type("#EXTINF:-1,Film", "rtmp://h/movie/u/p/6.mp4"))
        // Sport and adult buckets stay live even under a movie path.
        assertEquals(ChannelContentType.LIVE, type("#EXTINF:-1 group-title=\"Sports Replays\",Match", "http://h/movie/u/p/7.mp4"))
        assertEquals(ChannelContentType.LIVE, type("#EXTINF:-1 group-title=\"XXX\",Late", "http://h/movie/u/p/8.mp4"))
        // An S02E05 marker in the name makes a series even on a /live/ path.
        assertEquals(ChannelContentType.SERIES, type("#EXTINF:-1 group-title=\"Drama\",Saga S02E05", "http://h/live/u/p/9.ts"))
        // A group naming movies makes a movie on a neutral path. A country group such as "UK |
        // General" stays live.
        assertEquals(ChannelContentType.MOVIE, type("#EXTINF:-1 group-title=\"New Release Movies\",Title", "http://h/x/10.ts"))
        assertEquals(ChannelContentType.LIVE, type("#EXTINF:-1 group-title=\"UK | General\",BBC", "http://h/x/11.ts"))
        // The duration is 5400 seconds, which is 90 minutes, and the file is an .mp4, so it is a
        // movie. The same .mp4 with -1 stays live, so the extension alone does not decide.
        assertEquals(ChannelContentType.MOVIE, type("#EXTINF:5400,Feature", "http://h/x/12.mp4"))
        assertEquals(ChannelContentType.LIVE, type("#EXTINF:-1,Feature", "http://h/x/13.mp4"))
    }
}
