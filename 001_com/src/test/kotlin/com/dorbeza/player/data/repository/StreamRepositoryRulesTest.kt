/*
 * Runs StreamRepository on a real database created under a temporary user.home. Playlists, guides
 * and Xtream answers come from an HTTP server in the same process, whose bodies each test sets in
 * the served map. Each test fills served first, then calls the repository method that downloads
 * those paths, then reads the results back through the observe and get methods. The tests check
 * identity across reloads, that failed imports leave nothing behind, that the stored guide is
 * kept, Xtream fallbacks, expiry parsing and guide time parsing.
 */
package com.dorbeza.player.data.repository

import com.dorbeza.player.data.database.DatabaseDriverFactory
import com.dorbeza.player.data.database.createDatabase
import com.dorbeza.player.data.model.ChannelContentType.LIVE
import com.dorbeza.player.data.model.ChannelContentType.MOVIE
import com.dorbeza.player.data.model.ChannelContentType.SERIES
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.file.Path
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/** Rules under the playlist jobs, on a database in a temporary home and a local HTTP server. */
class StreamRepositoryRulesTest {
    /**
     * JUnit makes a fresh directory for each test. openDatabase makes it user.home before the
     * driver is created, so each test gets an empty database.
     */
    @TempDir
    lateinit var home: Path
    /**
     * Holds the real user.home, which close restores.
     */
    private lateinit var userHome: String
    /**
     * Maps each request path to its body. A path not in the map gets 404 with an empty body.
     */
    private val served = mutableMapOf<String, String>()
    /**
     * The server starts when the test instance is built, on a port the system picks. JUnit builds
     * one instance per test method by default, so each test has its own server.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = served[exchange.requestURI.path].orEmpty().toByteArray()
            // A length of -1 tells HttpServer there is no body, so a 200 with an empty string
            // reaches the client as an empty response.
            exchange.sendResponseHeaders(if (exchange.requestURI.path in served) 200 else 404, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"
    private lateinit var repository: StreamRepository

    @BeforeEach
    fun openDatabase() {
        // Saved before the override so that close can put it back.
        userHome = System.getProperty("user.home")
        System.setProperty("user.home", home.toString())
        // As Main joins them: the driver from the factory, the database on it, the repository on both.
        val driver = DatabaseDriverFactory().createDriver()
        repository = StreamRepository(createDatabase(driver), driver)
    }

    @AfterEach
    fun close() {
        // Pairs with the start in the server's initializer. user.home is restored after it so
        // later tests see the real home.
        server.stop(0)
        System.setProperty("user.home", userHome)
    }

    /**
     * Reads the first emission of the LIVE channels flow for one playlist. Only LIVE rows come
     * back, and every test URL here is under /live/ or has no type marker.
     */
    private fun channels(playlistId: Long) = runBlocking { repository.observeChannels(playlistId, LIVE).first() }

    @Test
    fun reloadKeepsMatchedChannelsAndTheirFavouritesAndDropsMissingOnes() = runBlocking {
        served["/list.m3u"] = """
            #EXTM3U
            #EXTINF:-1 tvg-id="one.id" group-title="News",One
            $base/live/u/p/1.ts
            #EXTINF:-1 group-title="News",Two
            $base/live/u/p/2.ts
            #EXTINF:-1 group-title="News",Three
            $base/live/u/p/3.ts
        """.trimIndent()
        // All three channels sit under /live/, so channels(id) finds them as LIVE rows.
        val id = repository.addPlaylistFromUrl("List", "$base/list.m3u")
        val before = channels(id).associateBy { it.name }
        // Only One is marked as a favourite, by its row and playlist id.
        repository.setFavourite(before.getValue("One"), id, true)

        // One moved to another URL under the same tvg-id, Two is renamed on the same URL, Three left.
        served["/list.m3u"] = """
            #EXTM3U url-tvg="$base/guide.xml"
            #EXTINF:-1 tvg-id="one.id" group-title="News",One HD
            $base/live/u/p/11.ts
            #EXTINF:-1 group-title="News",Two Renamed
            $base/live/u/p/2.ts
            #EXTINF:-1 group-title="News",Four
            $base/live/u/p/4.ts
        """.trimIndent()
        // Reload returns the existing playlist id rather than creating a new playlist.
        assertEquals(id, repository.reloadPlaylistFromUrl(id))

        val after = channels(id).associateBy { it.name }
        assertEquals(setOf("One HD", "Two Renamed", "Four"), after.keys)
        // One has no matching URL and is matched by its tvg-id instead. It keeps its row id and
        // favourite flag and takes the new URL.
        assertEquals(before.getValue("One").id, after.getValue("One HD").id)
        assertTrue(after.getValue("One HD").isFavourite)
        assertEquals("$base/live/u/p/11.ts", after.getValue("One HD").streamUrl)
        // Two has no tvg-id and is matched by its unchanged URL, keeping its id under the new
        // name. Three is gone and Four is new.
        assertEquals(before.getValue("Two").id, after.getValue("Two Renamed").id)
        // There is still exactly one playlist, and the new header's url-tvg becomes the stored
        // guide URL.
        assertEquals(listOf(id), repository.observePlaylists().first().map { it.id })
        assertEquals("$base/guide.xml", repository.getPlaylist(id)?.epgUrl)
    }

    @Test
    fun failedImportsLeaveNoPlaylistAndOnlyUrlPlaylistsReload() = runBlocking {
        // The server sends this with length -1. The message reports it as no content with HTTP
        // 200.
        served["/empty.m3u"] = ""
        // A header and an EXTINF without a URL: the download has content but no stream.
        served["/nostreams.m3u"] = "#EXTM3U\n#EXTINF:-1,Dangling entry\n"
        assertEquals("Playlist download returned no content (HTTP 200)",
            assertThrows<IllegalStateException> { runBlocking { repository.addPlaylistFromUrl("E", "$base/empty.m3u") } }.message)
        assertEquals("No playable streams found in this playlist. HTTP 200.",
            assertThrows<IllegalStateException> { runBlocking { repository.addPlaylistFromUrl("N", "$base/nostreams.m3u") } }.message)
        // Neither failed import leaves a playlist row.
        assertTrue(repository.observePlaylists().first().isEmpty())

        // A playlist made from text has a file: source, which reloadPlaylistFromUrl rejects. Its
        // single channel survives the failed reload.
        val fileId = repository.addPlaylistFromFile("F", "file:/tmp/f.m3u", "#EXTINF:-1,A\nhttp://h/a.ts\n")
        assertThrows<IllegalStateException> { runBlocking { repository.reloadPlaylistFromUrl(fileId) } }
        assertEquals(1, channels(fileId).size)
    }

    @Test
    fun aGuideWithoutProgrammesKeepsTheStoredGuide() = runBlocking {
        // The programme runs from a minute ago to an hour from now, so it is current when the
        // guide is read. Its times carry an explicit +0000 offset.
        val utc = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val now = System.currentTimeMillis()
        served["/guide.xml"] = """<tv><programme channel="one.id" start="${utc.format(now - 60_000)}" stop="${utc.format(now + 3_600_000)}"><title>Live now</title></programme></tv>"""
        // The guide URL comes from the text's header, and the tvg-id is in uppercase.
        val id = repository.addPlaylistFromFile("F", "file:/tmp/f.m3u",
            "#EXTM3U url-tvg=\"$base/guide.xml\"\n#EXTINF:-1 tvg-id=\"ONE.ID\",One\nhttp://h/1.ts\n")
        // The first reload stores the one programme.
        repository.reloadEpg(id)
        served["/guide.xml"] = "<tv></tv>"
        // A guide with no programmes makes reloadEpg throw, and the programme stored before is
        // still there.
        assertThrows<IllegalStateException> { runBlocking { repository.reloadEpg(id) } }
        // tvg-id matches the XMLTV channel id without regard to case.
        assertEquals(listOf("Live now"), repository.observeProgrammes(channels(id).single()).first().map { it.title })
    }

    @Test
    fun xtreamRecordsWithoutAnIdAreDroppedAndBlankFieldsFallBack() = runBlocking {
        // Every action is answered with the same list: no category has a name, so each falls back.
        served["/player_api.php"] = """[{"stream_id": "5", "category_id": "3"}, {"name": "No id"}, {"series_id": "8"}]"""
        // The playlist URL supplies the host, username and password for the player_api.php calls.
        // The record with only a name has no id and is dropped under every action. Stream 5 comes
        // out once as live and once as a movie, and series 8 only as a series.
        val channels = repository.fetchXtreamChannels("$base/get.php?username=u&password=p")
        assertEquals(
            listOf(
                listOf(LIVE, "Channel 5", "Live TV", "$base/live/u/p/5.ts"),
                listOf(MOVIE, "Movie 5", "Movies", "$base/movie/u/p/5.mp4"),
                listOf(SERIES, "Series 8", "Series", "$base/player_api.php?username=u&password=p&action=get_series_info&series_id=8"),
            ),
            channels.map { listOf(it.contentType, it.name, it.groupTitle, it.streamUrl) },
        )
    }

    @Test
    fun expiryComesFromTheSourceQueryOrTheAccountInSecondsMillisOrDates() {
        // This URL has no expiry parameter, so the later checks reach the account answer.
        val source = "$base/get.php?username=u&password=p"
        fun local(year: Int, month: Int, day: Int, hour: Int) =
            LocalDateTime.of(year, month, day, hour, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // exp_date in seconds is scaled to millis: 1700000000 s becomes 1700000000000 ms. expires,
        // already in millis, is kept as it is.
        assertEquals(1_700_000_000_000L, repository.fetchPlaylistExpiration("$source&exp_date=1700000000"))
        assertEquals(1_700_000_000_000L, repository.fetchPlaylistExpiration("$source&expires=1700000000000"))
        // %20 decodes to a space, and the date without a zone is read in the system zone.
        assertEquals(local(2030, 12, 31, 10), repository.fetchPlaylistExpiration("$source&expiry=2030-12-31%2010:00:00"))
        // Slashed dates are read day first.
        assertEquals(local(2025, 4, 3, 0), repository.fetchPlaylistExpiration("$source&expires_at=03/04/2025"))

        // With no expiry in the query, user_info.exp_date from player_api.php is used: 1924905600
        // s becomes 1924905600000 ms.
        served["/player_api.php"] = """{"user_info": {"exp_date": "1924905600"}}"""
        assertEquals(1_924_905_600_000L, repository.fetchPlaylistExpiration(source))
        // "0" and null mean the account never expires.
        served["/player_api.php"] = """{"user_info": {"exp_date": "0"}}"""
        assertNull(repository.fetchPlaylistExpiration(source))
        served["/player_api.php"] = """{"user_info": {"exp_date": null}}"""
        assertNull(repository.fetchPlaylistExpiration(source))
    }

    @Test
    fun guideTimesAreSecondsMillisOrProviderDates() {
        // A date without a zone is local. Zoned forms are converted: 10:00 at +01:00 is 09:00 UTC.
        val local = LocalDateTime.of(2030, 12, 31, 10, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val nineUtc = LocalDateTime.of(2030, 12, 31, 9, 0).atZone(ZoneId.of("UTC")).toInstant().toEpochMilli()
        // Seconds and millis both give 1700000000000, the compact XMLTV form and ISO form with
        // +01:00 both give 09:00 UTC, and a blank string gives null.
        assertEquals(
            listOf(1_700_000_000_000L, 1_700_000_000_000L, local, nineUtc, nineUtc, null),
            listOf("1700000000", "1700000000000", "2030-12-31 10:00:00", "20301231100000 +0100", "2030-12-31T10:00:00+01:00", " ")
                .map(repository::xtreamEpgMillis),
        )
    }
}
