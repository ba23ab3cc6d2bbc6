package com.dorbeza.player.viewmodel

import androidx.lifecycle.viewModelScope
import app.cash.sqldelight.db.SqlDriver
import com.dorbeza.player.data.backend.BackendServices
import com.dorbeza.player.data.database.DatabaseDriverFactory
import com.dorbeza.player.data.database.createDatabase
import com.dorbeza.player.data.entitlements.PremiumFeature
import com.dorbeza.player.data.portal.DesktopDeviceAssignmentCrypto
import com.dorbeza.player.data.recommendations.MooreMetricsRepository
import com.dorbeza.player.data.recording.RecordingRepository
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
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CompletableDeferred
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
 * The user jobs through AppViewModel, on the service graph Main builds: a real database under a
 * temporary home, playlists and guide served on this machine, and the portal pointed at a path
 * that answers 404, so no server outside this machine is asked.
 */
class AppViewModelJobsTest {
    @TempDir
    lateinit var home: Path
    private lateinit var server: HttpServer
    private lateinit var base: String
    private lateinit var driver: SqlDriver
    private lateinit var vm: AppViewModel
    private var playlist = PLAYLIST

    @BeforeEach
    fun setUp() {
        System.setProperty("user.home", home.toString())
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/playlist.m3u") { it.reply(playlist) }
        server.createContext("/guide.xml") { it.reply(guide()) }
        server.start()
        base = "http://${server.address.hostString}:${server.address.port}"
        System.setProperty("dorbeza.portalBaseUrl", "$base/portal")
        driver = DatabaseDriverFactory().createDriver()
        val database = createDatabase(driver)
        ServiceLocator.appSettings = MemorySettings()
        ServiceLocator.deviceIdentity = object : DeviceIdentity {
            override fun macAddress() = "02:00:00:00:00:01"
        }
        ServiceLocator.deviceAssignmentCrypto = DesktopDeviceAssignmentCrypto({ null }, {})
        ServiceLocator.platformServices = DesktopPlatformServices()
        ServiceLocator.streamRepository = StreamRepository(database, driver)
        ServiceLocator.backendServices = BackendServices()
        ServiceLocator.mooreMetrics = MooreMetricsRepository()
        ServiceLocator.recordingRepository = RecordingRepository(database)
        unlock()
        vm = AppViewModel()
    }

    @AfterEach
    fun tearDown() {
        vm.viewModelScope.cancel()
        server.stop(0)
        driver.close()
    }

    @Test
    fun addsM3uPlaylistFromLocalUrlAndFromFile() {
        val urlId = addUrlPlaylist()
        assertEquals(urlId, vm.uiState.value.selectedPlaylistId)
        assertTrue(names(vm.channels.awaitValue { it.isNotEmpty() }).contains("News One"))

        val file = Files.writeString(home.resolve("saved.m3u"), PLAYLIST.replace("News One", "File News"))
        val fileId = awaitDone { done -> vm.addPlaylistFile("From file", file.toUri().toString(), Files.readString(file), null, done) }
        assertEquals(fileId, vm.uiState.value.selectedPlaylistId)
        assertTrue(names(vm.channels.awaitValue { "File News" in names(it) }).contains("Sport Live"))
        assertEquals(setOf("Local", "From file"), vm.playlists.awaitValue { it.size == 2 }.map { it.name }.toSet())
    }

    @Test
    fun reloadsAndDeletesPlaylist() {
        val id = addUrlPlaylist()
        playlist = PLAYLIST + "#EXTINF:-1 tvg-id=\"late.uk\" group-title=\"News\",Late News\nhttp://streams.invalid/live/late.ts\n"
        val reloaded = awaitDone { done -> vm.reloadSelectedUrlPlaylist(done) }
        assertTrue(names(vm.channels.awaitValue { "Late News" in names(it) }).contains("News One"))

        vm.deletePlaylist(reloaded)
        vm.playlists.awaitValue { list -> list.none { it.id == id || it.id == reloaded } }
        assertNull(vm.uiState.awaitValue { !it.loading }.selectedPlaylistId)
    }

    @Test
    fun importsXmltvGuideAndReadsItBackForChannel() {
        awaitDone { done -> vm.addPlaylistUrl("Local", "$base/playlist.m3u", "$base/guide.xml", done) }
        val news = vm.channels.awaitValue { it.isNotEmpty() }.first { it.name == "News One" }
        vm.reloadEpg()
        val programmes = vm.observeProgrammes(news).awaitValue { it.isNotEmpty() }
        assertEquals("Morning Headlines", programmes.first().title)
    }

    @Test
    fun setsReordersAndReadsBackFavourites() {
        addUrlPlaylist()
        val rows = vm.channels.awaitValue { it.size >= 2 }
        vm.toggleFavourite(rows[0])
        vm.toggleFavourite(rows[1])
        vm.setGroup("Favourites")
        val favourites = vm.channels.awaitValue { it.size == 2 && it.all { row -> row.isFavourite } }
        vm.moveFavourite(favourites[1], -1)
        assertEquals(names(favourites).reversed(), names(vm.channels.awaitValue { names(it) != names(favourites) }))
    }

    @Test
    fun searchesChannelsAndMovies() {
        addUrlPlaylist()
        vm.setQuery("sport")
        assertEquals(listOf("Sport Live"), names(vm.channels.awaitValue { names(it) == listOf("Sport Live") }))

        vm.showContentSection(ContentSection.MOVIES)
        vm.setQuery("matrix")
        assertEquals(listOf("The Matrix"), names(vm.channels.awaitValue { it.isNotEmpty() && vm.uiState.value.query == "matrix" }))
    }

    @Test
    fun recordsAndClearsRecentStreams() {
        addUrlPlaylist()
        val news = vm.channels.awaitValue { it.isNotEmpty() }.first { it.name == "News One" }
        vm.play(news)
        assertEquals(news.streamUrl, vm.recent.awaitValue { it.isNotEmpty() }.first().streamUrl)
        vm.clearRecent()
        vm.recent.awaitValue { it.isEmpty() }
    }

    @Test
    fun licenceChecksStayInForceWithoutVerifiedAccess() {
        // A portal that disables the device: nothing can be added.
        ServiceLocator.entitlements.acceptPortalStatus(activated = false, enabled = false)
        vm.addPlaylistUrl("Local", "$base/playlist.m3u")
        vm.uiState.awaitValue { it.message?.startsWith("Trial ended") == true && !it.loading }
        assertTrue(vm.playlists.value.isEmpty())

        // A trial without a search allowance the entitlement service confirms: a new search
        // session is refused and the query is not applied.
        ServiceLocator.entitlements.endSession(PremiumFeature.SEARCH)
        ServiceLocator.entitlements.acceptPortalStatus(activated = false, enabled = true, trialDaysRemaining = 5)
        vm.setQuery("sport")
        ServiceLocator.entitlements.upsell.awaitValue { it == PremiumFeature.SEARCH }
        assertEquals("", vm.uiState.value.query)
    }

    @Test
    fun parentalPinGuardsRestrictedGroups() {
        addUrlPlaylist()
        val sport = vm.channels.awaitValue { it.isNotEmpty() }.first { it.name == "Sport Live" }
        runBlocking {
            assertEquals("Enter a 4–8 digit PIN.", vm.manageParentalAccess("12a4", setOf("Sport")))
            assertNull(vm.manageParentalAccess("2468", setOf("Sport")))
        }
        vm.play(sport)
        assertEquals("This category is locked. Unlock it in Settings.", vm.uiState.value.message)
        assertNull(vm.uiState.value.currentPlayerItem)

        runBlocking {
            assertEquals("Incorrect PIN.", vm.manageParentalAccess("1357", setOf("Sport")))
            assertNull(vm.manageParentalAccess("2468", setOf("Sport")))
        }
        vm.play(sport)
        assertEquals(sport.streamUrl, vm.uiState.value.currentPlayerItem?.url)
    }

    private fun addUrlPlaylist(): Long =
        awaitDone { done -> vm.addPlaylistUrl("Local", "$base/playlist.m3u", null, done) }

    /** What a portal reporting this device as activated grants; the entitlement server itself is out of reach. */
    private fun unlock() = ServiceLocator.entitlements.acceptPortalStatus(activated = true, enabled = true)

    private fun awaitDone(start: ((Long) -> Unit) -> Unit): Long = runBlocking {
        unlock()
        val done = CompletableDeferred<Long>()
        start { done.complete(it) }
        withTimeoutOrNull(TIMEOUT_MS) { done.await() } ?: fail("not done; state ${vm.uiState.value}")
    }

    private fun <T> Flow<T>.awaitValue(predicate: (T) -> Boolean): T = runBlocking {
        withTimeoutOrNull(TIMEOUT_MS) { first(predicate) } ?: fail("no matching value; state ${vm.uiState.value}")
    }

    private fun names(rows: List<com.dorbeza.player.data.repository.ChannelFavouriteRow>) = rows.map { it.name }

    private fun com.sun.net.httpserver.HttpExchange.reply(body: String) {
        val bytes = body.toByteArray()
        sendResponseHeaders(200, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }

    private fun guide(): String {
        val format = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US)
        val now = System.currentTimeMillis()
        return """<?xml version="1.0" encoding="UTF-8"?>
            |<tv><channel id="news.uk"><display-name>News One</display-name></channel>
            |<programme channel="news.uk" start="${format.format(Date(now - 1_800_000))}" stop="${format.format(Date(now + 1_800_000))}"><title>Morning Headlines</title></programme>
            |<programme channel="news.uk" start="${format.format(Date(now + 1_800_000))}" stop="${format.format(Date(now + 5_400_000))}"><title>Business Today</title></programme>
            |</tv>""".trimMargin()
    }

    private class MemorySettings : AppSettings {
        private val values = java.util.concurrent.ConcurrentHashMap<String, Any>()
        override fun getLong(key: String, defaultValue: Long) = values[key] as? Long ?: defaultValue
        override fun putLong(key: String, value: Long) { values[key] = value }
        override fun getString(key: String, defaultValue: String?) = values[key] as? String ?: defaultValue
        override fun putString(key: String, value: String) { values[key] = value }
        @Suppress("UNCHECKED_CAST")
        override fun getStringSet(key: String, defaultValue: Set<String>) = values[key] as? Set<String> ?: defaultValue
        override fun putStringSet(key: String, value: Set<String>) { values[key] = value }
        override fun remove(key: String) { values.remove(key) }
    }

    private companion object {
        const val TIMEOUT_MS = 60_000L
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
