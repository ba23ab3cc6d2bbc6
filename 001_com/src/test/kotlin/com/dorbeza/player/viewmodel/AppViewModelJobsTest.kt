/*
 * Builds the app's services by hand for each test, using a temporary home folder, a database from
 * the factory, in-memory settings and a loopback HTTP server for the playlist, then creates
 * AppViewModel last. Jobs the licence check blocks go straight to StreamRepository, while
 * deleting, the recent list and the parental PIN go through the view model, and one test checks
 * that the blocked view model calls do nothing. Results are read from repository flows, or waited
 * on with awaitValue, which fails after 60 s with the current UI state. tearDown cancels the view
 * model's coroutines before closing the server and database.
 */
package com.dorbeza.player.viewmodel

import androidx.lifecycle.viewModelScope
import app.cash.sqldelight.db.SqlDriver
import com.dorbeza.player.data.backend.BackendServices
import com.dorbeza.player.data.database.DatabaseDriverFactory
import com.dorbeza.player.data.database.createDatabase
import com.dorbeza.player.data.entitlements.PremiumFeature
import com.dorbeza.player.data.model.ChannelContentType
import com.dorbeza.player.data.model.ChannelContentType.LIVE
import com.dorbeza.player.data.model.ChannelContentType.MOVIE
import com.dorbeza.player.data.model.ChannelEntity
import com.dorbeza.player.data.portal.DesktopDeviceAssignmentCrypto
import com.dorbeza.player.data.recommendations.MooreMetricsRepository
import com.dorbeza.player.data.recording.RecordingRepository
import com.dorbeza.player.data.repository.ChannelFavouriteRow
import com.dorbeza.player.data.repository.StreamRepository
import com.dorbeza.player.util.AppSettings
import com.dorbeza.player.util.DesktopPlatformServices
import com.dorbeza.player.util.DeviceIdentity
import com.dorbeza.player.util.ServiceLocator
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assertions.fail
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * The user jobs on the service graph Main builds: a real database under a temporary home, a
 * playlist served on this machine, and the portal pointed at a path that answers 404, so no
 * server outside this machine is asked. Nothing unlocks the licence check, as on a new install:
 * the view model refuses to add, reload, open, search or play, so those jobs run through the
 * StreamRepository it calls; deleting, the recent list and the parental PIN go through the view
 * model. The reload and the XMLTV guide jobs are StreamRepositoryRulesTest's reload and guide
 * tests.
 */
class AppViewModelJobsTest {
    /**
     * JUnit makes a new folder for each test and deletes it afterwards.
     */
    @TempDir
    lateinit var home: Path
    /**
     * Set up again in setUp for each test. None of these fields is valid before it runs.
     */
    private lateinit var server: HttpServer
    private lateinit var base: String
    private lateinit var driver: SqlDriver
    private lateinit var repository: StreamRepository
    private lateinit var vm: AppViewModel

    @BeforeEach
    fun setUp() {
        // Set first, so any service that reads user.home while being built sees the temporary
        // folder.
        System.setProperty("user.home", home.toString())
        // Port 0 lets the system choose a free port on the loopback address. base below is built
        // from the port actually bound.
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/playlist.m3u") { it.reply(PLAYLIST) }
        server.start()
        base = "http://${server.address.hostString}:${server.address.port}"
        // Only /playlist.m3u is registered, so requests under /portal get the server's 404.
        System.setProperty("dorbeza.portalBaseUrl", "$base/portal")
        // The driver is kept in a field so tearDown can close it after the view model stops.
        driver = DatabaseDriverFactory().createDriver()
        val database = createDatabase(driver)
        ServiceLocator.appSettings = MemorySettings()
        // A fixed MAC address, so the device identity is the same in every run.
        ServiceLocator.deviceIdentity = object : DeviceIdentity {
            override fun macAddress() = "02:00:00:00:00:01"
        }
        // Both functions passed in are empty: the first always returns null and the second ignores
        // its input.
        ServiceLocator.deviceAssignmentCrypto = DesktopDeviceAssignmentCrypto({ null }, {})
        ServiceLocator.platformServices = DesktopPlatformServices()
        // The same database and driver back both the stream and recording repositories. Tests call
        // this repository directly.
        repository = StreamRepository(database, driver)
        ServiceLocator.streamRepository = repository
        ServiceLocator.backendServices = BackendServices()
        ServiceLocator.mooreMetrics = MooreMetricsRepository()
        ServiceLocator.recordingRepository = RecordingRepository(database)
        // Built last, after every ServiceLocator field it may read has been set.
        vm = AppViewModel()
    }

    @AfterEach
    fun tearDown() {
        // Cancelled before the driver closes, so no view model coroutine keeps querying a closed
        // database.
        vm.viewModelScope.cancel()
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0)
        driver.close()
    }

    @Test
    fun addsM3uPlaylistFromLocalUrlAndFromFile() = runBlocking {
        val urlId = addPlaylist()
        // Rewrites one name, so a row that says "File News" can only have come from the file.
        val file = Files.writeString(home.resolve("saved.m3u"), PLAYLIST.replace("News One", "File News"))
        // Passes both the file URI and the text read from it. The repository is not left to fetch
        // the URI itself.
        val fileId = repository.addPlaylistFromFile("From file", file.toUri().toString(), Files.readString(file))
        assertEquals(listOf("News One", "Sport Live"), names(channels(urlId)))
        assertEquals(listOf("File News", "Sport Live"), names(channels(fileId)))
        // Compared as a set, because the order of the playlist list is not part of the check.
        assertEquals(setOf("Local", "From file"), repository.observePlaylists().first().map { it.name }.toSet())
    }

    @Test
    fun deletesPlaylist() {
        val id = runBlocking { addPlaylist() }
        // Waits until the view model's playlists flow includes the new id. Deleting before then
        // could race that flow.
        vm.playlists.awaitValue { list -> list.any { it.id == id } }
        vm.deletePlaylist(id)
        vm.playlists.awaitValue { it.isEmpty() }
        // Deleting the playlist also removes its channels.
        assertTrue(runBlocking { channels(id) }.isEmpty())
    }

    @Test
    fun setsReordersAndReadsBackFavourites() = runBlocking {
        val id = addPlaylist()
        // Marks both live rows. The "Favourites" group then lists them in playlist order until
        // they are reordered.
        channels(id).forEach { repository.setFavourite(it, id, true) }
        val favourites = visible(id, LIVE, "Favourites", "")
        assertEquals(listOf("News One", "Sport Live"), names(favourites))
        // Passing the ids reversed makes reordering the same as reversing: [News One, Sport Live]
        // becomes [Sport Live, News One].
        repository.reorderFavourites(favourites.reversed().map { it.id })
        assertEquals(listOf("Sport Live", "News One"), names(visible(id, LIVE, "Favourites", "")))
    }

    @Test
    fun searchesChannelsAndMovies() = runBlocking {
        val id = addPlaylist()
        // The query is matched within the given content type. "sport" finds only the live row and
        // "matrix" only the movie.
        assertEquals(listOf("Sport Live"), names(visible(id, LIVE, "All", "sport")))
        assertEquals(listOf("The Matrix"), names(visible(id, MOVIE, "All", "matrix")))
    }

    @Test
    fun recordsAndClearsRecentStreams() {
        // recordRecents stores both live rows of the playlist, so two distinct stream URLs are
        // expected.
        val urls = recordRecents().map { it.streamUrl }.toSet()
        assertEquals(urls, vm.recent.awaitValue { it.size == 2 }.map { it.streamUrl }.toSet())
        vm.clearRecent()
        vm.recent.awaitValue { it.isEmpty() }
    }

    @Test
    fun licenceChecksStayInForceWithoutVerifiedAccess() {
        // This goes through the view model, so the licence check applies. The refusal shows up as
        // a "Trial ended" message once loading ends, and nothing is stored.
        vm.addPlaylistUrl("Local", "$base/playlist.m3u")
        vm.uiState.awaitValue { it.message?.startsWith("Trial ended") == true && !it.loading }
        assertTrue(runBlocking { repository.observePlaylists().first() }.isEmpty())

        // A playlist already stored can't be opened, played or searched either.
        val id = runBlocking { addPlaylist() }
        vm.selectPlaylist(id)
        // Refused selection leaves the selected id null.
        assertNull(vm.uiState.value.selectedPlaylistId)
        vm.play(runBlocking { channels(id) }.first())
        // Refused playback leaves no player item.
        assertNull(vm.uiState.value.currentPlayerItem)
        vm.setQuery("sport")
        // A refused search asks the entitlements upsell to show the SEARCH feature and leaves the
        // query empty.
        ServiceLocator.entitlements.upsell.awaitValue { it == PremiumFeature.SEARCH }
        assertEquals("", vm.uiState.value.query)
    }

    @Test
    fun parentalPinHidesRestrictedGroupsUntilUnlocked() {
        // Two recent rows, News One in group News and Sport Live in group Sport.
        recordRecents()
        runBlocking {
            // "12a4" has a letter, so the PIN format check refuses it. A null result means the
            // call succeeded.
            assertEquals("Enter a 4–8 digit PIN.", vm.manageParentalAccess("12a4", setOf("Sport")))
            // Setting the PIN on the Sport group hides Sport Live from the recent list, leaving
            // only News One.
            assertNull(vm.manageParentalAccess("2468", setOf("Sport")))
        }
        assertEquals(listOf("News One"), vm.recent.awaitValue { it.size == 1 }.map { it.channelName })

        runBlocking {
            // Once a PIN is set, a different PIN is refused and nothing changes.
            assertEquals("Incorrect PIN.", vm.manageParentalAccess("1357", setOf("Sport")))
            // The correct PIN given again unlocks the group, and the recent list goes back to two
            // rows.
            assertNull(vm.manageParentalAccess("2468", setOf("Sport")))
        }
        vm.recent.awaitValue { it.size == 2 }
    }

    /**
     * Goes around the view model's licence check by calling the repository directly.
     */
    private suspend fun addPlaylist(): Long = repository.addPlaylistFromUrl("Local", "$base/playlist.m3u")

    /**
     * The first value of the flow is the channel list at that moment.
     */
    private suspend fun channels(id: Long) = repository.observeChannels(id, LIVE).first()

    /**
     * The emptySet and false arguments keep the other filters of the call fixed, so only group and
     * query vary between tests.
     */
    private suspend fun visible(id: Long, type: ChannelContentType, group: String, query: String) =
        repository.observeVisibleChannels(id, type, group, emptySet(), query, false).first()

    /** Records the live rows as the view model's play does once the licence check lets it. */
    private fun recordRecents(): List<ChannelFavouriteRow> = runBlocking {
        // Copies each row field by field into a ChannelEntity. onEach returns the same rows, so
        // callers get the recorded list.
        channels(addPlaylist()).onEach {
            repository.recordRecent(ChannelEntity(it.id, it.playlistId, it.name, it.streamUrl, it.logoUrl, it.groupTitle, it.tvgId, it.tvgName, it.contentType))
        }
    }

    /**
     * Blocks for up to 60 s for the first value that matches. fail returns Nothing, so the
     * expression still has type T. A matching value that is null would also reach fail.
     */
    private fun <T> Flow<T>.awaitValue(predicate: (T) -> Boolean): T = runBlocking {
        withTimeoutOrNull(TIMEOUT_MS) { first(predicate) } ?: fail("no matching value; state ${vm.uiState.value}")
    }

    private fun names(rows: List<ChannelFavouriteRow>) = rows.map { it.name }

    private fun com.sun.net.httpserver.HttpExchange.reply(body: String) {
        // The length header is the byte count of the encoded text, not its character count.
        val bytes = body.toByteArray()
        sendResponseHeaders(200, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }

    private companion object {
        const val TIMEOUT_MS = 60_000L
        /**
         * Two live entries, in groups News and Sport, and one movie under Movies. The hosts use
         * the reserved .invalid domain. trimMargin removes each leading "|".
         */
        val PLAYLIST = """
            |#EXTM3U
            |#EXTINF:-1 tvg-id="news.uk" tvg-name="News One" group-title="News",News One
            |http://streams.invalid/live/news.ts
            |#EXTINF:-1 tvg-id="sport.uk" group-title="Sport",Sport Live
            |http://streams.invalid/live/sport.ts
            |#EXTINF:-1 group-title="Movies",The Matrix
            |http://streams.invalid/movie/user/pass/101.mp4
            |""".trimMargin()
    }
}

/** Settings held in memory, for tests that build the view model without the desktop settings. */
internal class MemorySettings : AppSettings {
    /**
     * A concurrent map, so view model coroutines on other threads can read and write it safely.
     */
    private val values = java.util.concurrent.ConcurrentHashMap<String, Any>()
    /**
     * The as? cast means a key stored with another type reads as the default instead of throwing.
     */
    override fun getLong(key: String, defaultValue: Long) = values[key] as? Long ?: defaultValue
    override fun putLong(key: String, value: Long) { values[key] = value }
    override fun getString(key: String, defaultValue: String?) = values[key] as? String ?: defaultValue
    override fun putString(key: String, value: String) { values[key] = value }
    @Suppress("UNCHECKED_CAST")
    override fun getStringSet(key: String, defaultValue: Set<String>) = values[key] as? Set<String> ?: defaultValue
    override fun putStringSet(key: String, value: Set<String>) { values[key] = value }
    override fun remove(key: String) { values.remove(key) }
}
