package com.dorbeza.player.ui.recording

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.dorbeza.player.data.model.ChannelContentType
import com.dorbeza.player.data.repository.ChannelFavouriteRow
import com.dorbeza.player.ui.PlayerHarness
import com.dorbeza.player.ui.awaitText
import com.dorbeza.player.ui.showApp
import com.dorbeza.player.util.ServiceLocator
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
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
