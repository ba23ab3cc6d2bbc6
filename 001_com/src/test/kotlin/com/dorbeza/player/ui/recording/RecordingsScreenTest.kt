package com.dorbeza.player.ui.recording

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.dorbeza.player.data.localmedia.DesktopSmbMediaSource
import com.dorbeza.player.data.localmedia.LocalMediaCredentials
import com.dorbeza.player.data.localmedia.LocalMediaSourceType
import com.dorbeza.player.data.localmedia.SavedMediaSource
import com.dorbeza.player.data.model.ChannelContentType
import com.dorbeza.player.data.repository.ChannelFavouriteRow
import com.dorbeza.player.ui.PlayerHarness
import com.dorbeza.player.ui.awaitText
import com.dorbeza.player.ui.shares
import com.dorbeza.player.ui.showApp
import com.dorbeza.player.util.ServiceLocator
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Recordings scheduled from the channel list's guide and handled on the Recordings screen, through
 * DorbeZaApp as Main shows it (see [PlayerHarness]), over the served guide of dvr.m3u: "Evening
 * News" one and three hours from now.
 */
@OptIn(ExperimentalTestApi::class)
class RecordingsScreenTest {
    @Test
    fun aScheduledRecordingIsCancelledAndDeleted() = PlayerHarness().use { h ->
        runComposeUiTest {
            openGuide(h)
            onAllNodesWithText("Record")[0].performClick()
            onNodeWithText("Recordings").performClick()
            awaitText("Scheduled · ")
            onNodeWithText("Cancel").performClick()
            onNodeWithText("Failed").performClick()
            awaitText("Cancelled · ")
            onNodeWithText("Delete").performClick()
            awaitText("No recordings here")
        }
    }

    @Test
    fun aSeriesRecordedFromTheGuideTakesItsLaterEpisodes() = PlayerHarness().use { h ->
        runComposeUiTest {
            val channel = openGuide(h)
            onAllNodesWithText("Record series")[0].performClick()
            onNodeWithText("Recordings").performClick()
            awaitText("Series: Evening News")
            waitUntil(timeoutMillis = 30_000) { onAllNodesWithText("Evening News").fetchSemanticsNodes().size == 1 }
            // The channel's guide loads again, as when the channel is chosen again in the list.
            val now = System.currentTimeMillis()
            h.vm.ensureGuideEpg(channel, now - HOUR, now + 24 * HOUR)
            waitUntil(timeoutMillis = 30_000) { onAllNodesWithText("Evening News").fetchSemanticsNodes().size == 2 }
        }
    }

    /** Debian's samba and nfs-ganesha share a folder (see [shares]); local media has opened it over SMB before. */
    @Test
    fun aNasShareIsBrowsedGivenAFolderAndTestedForRecording() = withShares { h, share ->
        LocalMediaCredentials.put("nas", "secret")
        runBlocking { DesktopSmbMediaSource(SavedMediaSource("nas", "NAS", LocalMediaSourceType.SMB, "127.0.0.1", "share", "root")).connect().getOrThrow() }
        runComposeUiTest {
            openNasSettings(h, "SMB", "Host" to "127.0.0.1", "Share" to "share", "Username" to "root")
            // A wrong password first: the share refuses it and the code says so
            onNodeWithText("Password").performTextInput("wrong")
            onNodeWithText("Connect").performClick()
            waitUntil(timeoutMillis = 30_000) { onAllNodesWithText("Could not open the folder: ", substring = true).fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText("Password").performTextClearance()
            onNodeWithText("Password").performTextInput("secret")
            createsAFolderAndRecordsToIt("smb://127.0.0.1/share/Shows")
        }
        assertTrue(File(share, "Shows").isDirectory)
    }

    @Test
    fun anNfsExportIsBrowsedGivenAFolderAndTestedForRecording() = withShares { h, share ->
        runComposeUiTest {
            openNasSettings(h, "NFS", "Host" to "127.0.0.1", "Export" to "share", "UID" to "0", "GID" to "0")
            createsAFolderAndRecordsToIt("nfs://127.0.0.1/share/Shows")
        }
        assertTrue(File(share, "Shows").isDirectory)
    }

    private fun withShares(test: (PlayerHarness, File) -> Unit) = PlayerHarness().use { h ->
        val servers = h.home.resolve("shares").toFile()
        shares("start", servers)
        try {
            test(h, File(servers, "share"))
        } finally {
            shares("stop", servers)
        }
    }

    /** The Recordings screen's NAS settings for [protocol], with the [fields] typed in. */
    private fun ComposeUiTest.openNasSettings(h: PlayerHarness, protocol: String, vararg fields: Pair<String, String>) {
        openGuide(h)
        onNodeWithText("Recordings").performClick()
        onNodeWithText("Settings").performClick()
        onNodeWithText("NAS").performClick()
        onNodeWithText(protocol).performClick()
        awaitText("Host")
        fields.forEach { (label, text) ->
            onNodeWithText(label).performTextClearance()
            onNodeWithText(label).performTextInput(text)
        }
    }

    /** Connects, makes the folder Shows, records to it and runs the storage test there. */
    private fun ComposeUiTest.createsAFolderAndRecordsToIt(destination: String) {
        onNodeWithText("Connect").performClick()
        awaitText("Folder: /")
        onNodeWithText("New folder").performTextInput("Shows")
        onNodeWithText("Create folder").performClick()
        awaitText("Folder: /Shows")
        onNodeWithText("Record to this folder").performScrollTo().performClick()
        awaitText("Recordings will be saved in $destination")
        onNodeWithText("Test storage and refresh readiness").performScrollTo().performClick()
        awaitText("NAS write/read/delete test passed")
    }

    /** Adds dvr.m3u, opens it from Home and shows the guide of its channel. */
    private fun ComposeUiTest.openGuide(h: PlayerHarness): ChannelFavouriteRow {
        val id = CompletableFuture<Long>()
        h.vm.addPlaylistUrl("DVR", h.url("dvr.m3u")) { id.complete(it) }
        val playlistId = id.get(30, TimeUnit.SECONDS)
        h.vm.selectPlaylist(playlistId)
        val channel = runBlocking { ServiceLocator.streamRepository.observeChannels(playlistId, ChannelContentType.LIVE).first() }.first()
        showApp(h.vm)
        onNodeWithText("Open").performClick()
        // What focusing the channel in the list does (a click would start its preview video).
        runOnIdle { h.vm.previewGuideChannel(channel) }
        awaitText("Evening News")
        return channel
    }

    private companion object {
        const val HOUR = 3_600_000L
    }
}
