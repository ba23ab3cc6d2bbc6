/*
 * Runs the Xtream account jobs against a local provider server process, started per test from the
 * provider resource folder, and a PlayerHarness whose entitlement is answered as paid. Each test
 * adds the account through addXtreamPlaylist and then reads catalogues, import progress, expiry,
 * episodes, guide programmes and catch-up addresses from the harness's repository and view model.
 * Playback is checked by downloading the player item's URL and comparing the bytes with clip.mp4
 * from the same folder. The server's address comes from the first line it prints, and close shuts
 * the harness before ending the process.
 */
package com.dorbeza.player.viewmodel

import com.dorbeza.player.data.model.ChannelContentType
import com.dorbeza.player.data.model.ChannelContentType.LIVE
import com.dorbeza.player.data.model.ChannelContentType.MOVIE
import com.dorbeza.player.data.model.ChannelContentType.SERIES
import com.dorbeza.player.data.repository.seriesEpisodes
import com.dorbeza.player.ui.PlayerHarness
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assertions.fail
import org.junit.jupiter.api.Test

/**
 * The IPTV provider jobs as Home's Xtream form starts them, on the service graph Main builds
 * (PlayerHarness, entitlement answered as paid), against the provider stand-in started as the
 * README starts it: `python3 stubs/player-servers/serve.py --port 0 --data DIR`, DIR being
 * src/test/resources/provider (account user/pass, expiring 2030-12-31; News One keeps a three-day
 * archive, Kids Zone none).
 */
class ProviderJobsTest {
    /**
     * The provider folder is read from the test classpath and passed to the server as its data.
     */
    private val data: Path = Paths.get(ProviderJobsTest::class.java.getResource("/provider")!!.toURI())
    /**
     * These fields are built when JUnit creates the test instance, so each test starts its own
     * server process and harness. Error output is discarded.
     */
    private val standIn: Process = ProcessBuilder(
        "python3", serveScript().toString(), "--port", "0", "--data", data.toString(),
    ).redirectError(ProcessBuilder.Redirect.DISCARD).start()
    /**
     * Reads one line from the server's output and keeps the address after "listening on ". A null
     * line means the process ended first, and construction fails.
     */
    private val provider: String = standIn.inputStream.bufferedReader().readLine()?.substringAfter("listening on ")
        ?: error("the provider stand-in did not start")
    private val harness = PlayerHarness()
    private val vm = harness.vm

    @AfterEach
    fun close() {
        // The harness closes before the server ends, so it stops its work while the provider can
        // still answer.
        harness.close()
        standIn.destroy()
    }

    @Test
    fun addsAnXtreamAccountWithItsCataloguesProgressExpiryAndEpisodes() = runBlocking {
        val id = addAccount()
        // The expected lists give the order each catalogue is stored in.
        assertEquals(listOf("News One", "Kids Zone"), names(id, LIVE))
        assertEquals(listOf("The Long Road"), names(id, MOVIE))
        assertEquals(listOf("Harbour Lights"), names(id, SERIES))
        assertEquals(listOf("Drama"), vm.repository.observeGroups(id, MOVIE).first())
        val progress = vm.playlistImportProgress.value!!
        // The progress counts match the rows above: 2 live, 1 movie, 1 series, with import
        // completed.
        assertEquals(listOf(2, 1, 1, true), listOf(progress.channels, progress.movies, progress.series, progress.completed))
        // The account's expiry is stored on the playlist as epoch milliseconds.
        assertEquals(1_924_905_600_000L, vm.repository.getPlaylist(id)!!.expiresAt)

        val show = vm.repository.observeChannels(id, SERIES).first().single()
        val episodes = vm.repository.seriesEpisodes(show)
        // Seasons are compared as strings and episode numbers as integers, in listing order.
        assertEquals(listOf("1" to 1, "1" to 2, "2" to 1), episodes.map { it.season to it.episodeNumber })
        // Plays the second entry, season 1 episode 2.
        vm.playSeriesEpisode(show, episodes[1])
        // Waits until the player item carries all three episodes. The item may show up before that
        // list is filled in.
        val item = vm.uiState.awaitValue { it.currentPlayerItem?.seriesEpisodes?.size == 3 }.currentPlayerItem!!
        assertEquals("Harbour Lights - S1 E2: Harbour Lights S01 E02", item.name)
        // Downloads the episode URL and compares it byte for byte with clip.mp4.
        assertServed(item.url)
    }

    @Test
    fun guideListsArchivedPastProgrammesWhoseProviderCatchUpPlays() = runBlocking {
        val id = addAccount()
        // Destructures the first two live rows, News One then Kids Zone, in the order checked
        // above.
        val (news, kids) = vm.repository.observeChannels(id, LIVE).first()
        val now = System.currentTimeMillis()
        // Six hours back to 24 hours ahead, so programmes already shown fall inside the window.
        val window = now - 6 * HOUR to now + 24 * HOUR
        vm.ensureGuideEpg(news, window.first, window.second)
        vm.ensureGuideEpg(kids, window.first, window.second)
        // News One keeps an archive, so its past programme Morning Report is listed before the two
        // current ones.
        val guide = vm.observeProgrammesWindow(news, window.first, window.second).awaitValue { it.size == 3 }
        assertEquals(listOf("Morning Report", "Headlines", "Business Hour"), guide.map { it.title })
        assertEquals("World news", guide[1].description)
        // Kids Zone has no archive, so its past programme is not kept.
        assertEquals(listOf("Cartoon Club"), vm.observeProgrammesWindow(kids, window.first, window.second).awaitValue { it.isNotEmpty() }.map { it.title })

        vm.selectPlaylist(id)
        // fail returns Nothing, so replay has a non-null type here.
        val replay = vm.providerReplayUrl(news, guide[0]) ?: fail("no catch-up address")
        vm.playProviderReplay(news, guide[0], replay)
        val item = vm.uiState.value.currentPlayerItem!!
        // The player item keeps the programme title as its name and is flagged as a provider
        // replay.
        assertEquals(listOf("Morning Report", replay, true), listOf(item.name, item.url, item.providerReplay))
        assertServed(replay)
    }

    @Test
    fun aWrongPasswordShowsTheProvidersRefusal() {
        // This call has no callback. The result is read from the UI state.
        vm.addXtreamPlaylist("Provider", provider, "user", "wrong")
        // The provider's 401 reply is reported as a download with no content, and no playlist is
        // stored.
        vm.uiState.awaitValue { !it.loading && it.message == "Playlist download returned no content (HTTP 401)" }
        assertTrue(runBlocking { vm.repository.observePlaylists().first() }.isEmpty())
    }

    /** Adds the account as Home's Xtream form does and returns the playlist it selects. */
    private fun addAccount(): Long {
        // The callback fires with the new playlist id. The future turns it into a blocking wait of
        // up to 60 s.
        val added = CompletableFuture<Long>()
        vm.addXtreamPlaylist("Provider", provider, "user", "pass") { added.complete(it) }
        // A timeout or a failed future ends in fail, which includes the view model's state to help
        // explain why.
        return runCatching { added.get(60, TimeUnit.SECONDS) }.getOrElse { fail("not added; state ${vm.uiState.value}") }
    }

    /**
     * Reads the stored names for one content type at that moment.
     */
    private suspend fun names(id: Long, type: ChannelContentType) = vm.repository.observeChannels(id, type).first().map { it.name }

    /** The address answers with the media file the catalogue names. */
    private fun assertServed(url: String) =
        assertArrayEquals(Files.readAllBytes(data.resolve("clip.mp4")), URI(url).toURL().readBytes())

    /**
     * Waits up to 60 s for a matching value. A timeout or a null value ends in fail with the UI
     * state.
     */
    private fun <T> Flow<T>.awaitValue(predicate: (T) -> Boolean): T = runBlocking {
        withTimeoutOrNull(60_000) { first(predicate) } ?: fail("no matching value; state ${vm.uiState.value}")
    }

    private companion object {
        /**
         * One hour in milliseconds.
         */
        const val HOUR = 3_600_000L

        /** serve.py in the repository's stubs folder, found upwards from the module folder. */
        fun serveScript(): Path = generateSequence(Paths.get("").toAbsolutePath()) { it.parent }
            .map { it.resolve("stubs/player-servers/serve.py") }
            .first { Files.exists(it) }
    }
}
