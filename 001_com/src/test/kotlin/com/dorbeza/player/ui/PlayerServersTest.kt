/*
 * Runs the player against a python3 server process, started once for the whole class over a
 * temporary copy of the servers resources. The tests check portal sync, heartbeat, survey,
 * diagnostics, metadata, sports and recommendations. PER_CLASS lets @BeforeAll and @AfterAll be
 * instance methods that share data, port and the process across tests. Most tests build their own
 * PlayerHarness pointed at that server's address; the metadata and sports test uses only the
 * system properties set at start-up. What the server receives is read back from JSON-lines files
 * under data, and awaitTrue polls every 100 ms because the player works asynchronously.
 */
package com.dorbeza.player.ui

import com.dorbeza.player.data.feedback.FeedbackSurveyContext
import com.dorbeza.player.data.feedback.MidTrialFeedbackAnswers
import com.dorbeza.player.data.feedback.MidTrialFeedbackController
import com.dorbeza.player.data.feedback.MidTrialSurveyStatus
import com.dorbeza.player.data.metadata.VodMetadataLookup
import com.dorbeza.player.data.model.ChannelContentType
import com.dorbeza.player.data.repository.SportsRepository
import com.dorbeza.player.util.ServiceLocator
import com.dorbeza.player.viewmodel.ContentSection
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URI
import java.net.URLEncoder
import java.nio.file.Files
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/**
 * The player against the backend stand-in, started as the README starts it (python3, a free port)
 * over a copy of src/test/resources/servers: the device portal (check-in, signed challenge,
 * encrypted assignment, heartbeat), the release listing, the survey and diagnostics endpoints,
 * the metadata and sports look-ups and the metrics service. The
 * player is the one [PlayerHarness] builds.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class PlayerServersTest {
    private val data: File = Files.createTempDirectory("dorbeza-servers").toFile()
    /**
     * Binding port 0 and closing the socket gives a port number that was free at that moment; it
     * is handed to the server process.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private val servers = "http://127.0.0.1:$port"
    private lateinit var standIn: Process

    @BeforeAll
    fun startStandIn() {
        // The resources are copied so the server's uploads and received files go to the temporary
        // directory and are deleted afterwards.
        File(javaClass.getResource("/servers")!!.toURI()).copyRecursively(data)
        standIn = ProcessBuilder("python3", "../stubs/player-servers/serve.py", "--port", "$port", "--data", "$data")
            .redirectErrorStream(true).redirectOutput(File(data, "stand-in.log")).start()
        // Readiness is probed by fetching the release listing until it succeeds, giving up after
        // awaitTrue's 30 s.
        awaitTrue { runCatching { URI("$servers/releases/").toURL().readText() }.isSuccess }
        // The metadata and sports test builds no harness, so its look-ups depend on these global
        // properties. The diagnostics endpoint is set only here.
        System.setProperty("dorbeza.diagnosticsEndpoint", "$servers/diagnostics")
        System.setProperty("dorbeza.metadataBaseUrl", "$servers/metadata")
        System.setProperty("dorbeza.sportsBaseUrl", "$servers/sports")
    }

    @AfterAll
    fun stopStandIn() {
        standIn.destroy()
        // The properties are cleared after the server process is stopped, so later test classes no
        // longer point at it.
        listOf("dorbeza.diagnosticsEndpoint", "dorbeza.metadataBaseUrl", "dorbeza.sportsBaseUrl").forEach(System::clearProperty)
        data.deleteRecursively()
    }

    @Test
    fun playlistUploadedForTheDeviceIsSyncedIn(): Unit = PlayerHarness(servers = servers).use { harness ->
        upload(MAC, "Sent from my phone", "#EXTM3U\n#EXTINF:-1 group-title=\"News\",Portal News\n${harness.url("news.ts")}\n")
        // The test relies on this call to start the portal exchange that loads the upload, and
        // then waits for the resulting message.
        harness.vm.setPortalForeground(true)
        awaitTrue { harness.vm.uiState.value.message == "Uploaded playlist loaded" }
        // `single` also asserts that exactly one playlist was synced.
        val playlist = runBlocking { harness.vm.playlists.first { it.isNotEmpty() } }.single()
        assertEquals("Sent from my phone", playlist.name)
        assertEquals("portal:$MAC", playlist.source)

        // Removed from the portal, the playlist is deleted from the device at the next heartbeat.
        File(data, "portal/020000000001/playlist.json").delete()
        harness.vm.setPortalForeground(true)
        awaitTrue { harness.vm.uiState.value.message == "Portal playlist deleted" }
        // `first` suspends until the list is empty; withTimeout ends the wait after 30 s.
        runBlocking { withTimeout(30_000) { harness.vm.playlists.first { it.isEmpty() } } }
    }

    @Test
    fun heartbeatShowsPortalOnlineAndNewerRelease(): Unit = PlayerHarness(access = false, servers = servers).use { harness ->
        awaitTrue { harness.vm.releaseNotice.value != null }
        assertEquals("1.9.7", harness.vm.releaseNotice.value!!.version)
        val state = harness.vm.uiState.value
        assertTrue(state.portalOnline)
        // The portal holds no activation or trial days, so the app stays locked as for a new user.
        assertFalse(state.appActivated)
        assertFalse(state.canUseApp)
    }

    @Test
    fun surveyAnswersAndDiagnosticsReachTheStandIn(): Unit = PlayerHarness(servers = servers).use {
        // The view model reports the device as it starts.
        awaitTrue { received("diagnostics").any { it.contains("device_registered") && it.contains(MAC) } }
        // The harness is not referenced directly; its start filled ServiceLocator, and the
        // controller is built over those settings, identity and platform services.
        val controller = MidTrialFeedbackController(ServiceLocator.appSettings, ServiceLocator.deviceIdentity, ServiceLocator.platformServices)
        runBlocking {
            controller.submit(FeedbackSurveyContext.TRIAL, System.currentTimeMillis(), MidTrialFeedbackAnswers("Easy", setOf("Guide"), emptySet(), "", ""))
        }
        assertEquals(MidTrialSurveyStatus.COMPLETED, controller.status)
        // `single` requires exactly one received survey line. The substring match depends on the
        // JSON spacing the server writes.
        assertTrue(received("trial-feedback").single().contains("\"usability\": \"Easy\""))
    }

    @Test
    fun movieMetadataAndSportsScoresComeFromTheLookUps(): Unit = runBlocking {
        // `!!` turns a failed look-up into an immediate failure. The expected title and year are
        // taken from the decorated name "EN - Heat (1995) 1080p".
        val heat = VodMetadataLookup.find("EN - Heat (1995) 1080p", "Movies", ChannelContentType.MOVIE)!!
        assertEquals(listOf("Heat", "1995", "2h 50m", "Thriller", "R"), listOf(heat.title, heat.year, heat.runtime, heat.genre, heat.certification))
        assertTrue(heat.overview!!.contains("heist"))

        // No harness is built here; the match list comes from the sports address set in
        // startStandIn.
        val matches = SportsRepository.fetchUpcomingMatches()
        assertEquals(listOf("Riverton United at Northbridge FC" to "12/19 - 15:00", "Eastfield Rovers at Harbour City" to "12/20 - 17:30"),
            matches.map { it.title to it.subtitle })
    }

    @Test
    fun favouriteMovieIsRecommendedFromTheTasteProfile(): Unit = PlayerHarness(servers = servers).use { harness ->
        // Its metadata builds the movie's genome into the taste profile.
        assertRecommendedAfterFavouriting(harness, "playlist.m3u", listOf("The Matrix"))
    }

    @Test
    fun metricsServiceRecommendsMoviesLikeAFavourite() {
        // The API key exists only for this test and is cleared in finally, so the taste-profile
        // test runs without it.
        System.setProperty("dorbeza.mooreMetricsApiKey", "test")
        try {
            PlayerHarness(servers = servers).use { assertRecommendedAfterFavouriting(it, "movies.m3u", listOf("Heat")) }
        } finally {
            System.clearProperty("dorbeza.mooreMetricsApiKey")
        }
    }

    /**
     * Adds the named served playlist, favourites "The Matrix" and waits until the recommended
     * movies are exactly the expected names. The two recommendation tests differ only in the
     * playlist and the expected list.
     */
    private fun assertRecommendedAfterFavouriting(harness: PlayerHarness, playlist: String, expected: List<String>) {
        val vm = harness.vm
        var playlistId = 0L
        // playlistId stays 0 until the callback delivers the new id, and awaitTrue polls for it.
        vm.addPlaylistUrl("Test", harness.url(playlist)) { playlistId = it }
        awaitTrue { playlistId > 0 }
        runBlocking {
            withTimeout(30_000) {
                // The section opens once the view model's playlist list holds the new playlist.
                vm.playlists.first { it.isNotEmpty() }
                vm.showContentSection(ContentSection.MOVIES)
                val movies = vm.channels.first { rows -> rows.any { it.name == "The Matrix" } }
                // The recommendations are checked to be empty before favouriting, so the rows
                // awaited below can only come from the favourite.
                assertTrue(vm.recommendedMovies.first().isEmpty())
                vm.toggleFavourite(movies.first { it.name == "The Matrix" })
                // The names must equal the expected list exactly, in order. Any other emission is
                // skipped until withTimeout ends the wait after 30 s.
                vm.recommendedMovies.first { rows -> rows.map { it.name } == expected }
            }
        }
    }

    private fun upload(mac: String, name: String, m3u: String) {
        val connection = URI("$servers/portal/api/upload.php").toURL().openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        // Only the values are URL-encoded; for example, "Sent from my phone" is sent as
        // "Sent+from+my+phone".
        val form = mapOf("mac" to mac, "name" to name, "playlist" to m3u).entries.joinToString("&") { (key, value) -> "$key=${URLEncoder.encode(value, "UTF-8")}" }
        connection.outputStream.use { it.write(form.toByteArray()) }
        // Reading responseCode sends the request, and it must answer 200.
        assertEquals(200, connection.responseCode)
    }

    /**
     * A file the server has not written yet reads as an empty list, so awaitTrue can keep polling
     * without an exception.
     */
    private fun received(name: String): List<String> = File(data, "received/$name.jsonl").takeIf { it.exists() }?.readLines().orEmpty()

    private fun awaitTrue(timeoutMillis: Long = 30_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            // After the timeout, check throws IllegalStateException with the wait time in its
            // message.
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMillis ms" }
            Thread.sleep(100)
        }
    }

    private companion object {
        /** The harness's fixed device address. */
        const val MAC = "02:00:00:00:00:01"
    }
}
