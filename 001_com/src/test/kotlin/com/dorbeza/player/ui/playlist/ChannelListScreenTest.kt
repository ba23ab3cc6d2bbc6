/*
 * Drives ChannelListScreen against a real view model from PlayerHarness, over a playlist the
 * harness serves, and checks what a user sees: sections, groups, search, favourites, the guide,
 * recent channels and series episodes. withScreen adds the playlist, shows the screen and selects
 * the playlist only once its id has come back, then hands over to the test body. Helpers find
 * nodes by substring, so labels with counts or a "★ " prefix still match. The last test calls the
 * VOD title helpers directly, with no UI.
 */
package com.dorbeza.player.ui.playlist

import androidx.compose.material3.Surface
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.runComposeUiTest
import com.dorbeza.player.data.model.ChannelContentType
import com.dorbeza.player.data.repository.ChannelFavouriteRow
import com.dorbeza.player.ui.PlayChannelRef
import com.dorbeza.player.ui.PlayerHarness
import com.dorbeza.player.ui.PreviewGuideChannelRef
import com.dorbeza.player.ui.awaitText
import com.dorbeza.player.ui.theme.DorbeZaTheme
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/**
 * The channel list and guide jobs, through ChannelListScreen on the service graph Main builds
 * (PlayerHarness), with the harness's playlist and guide added and opened. The screen gets the
 * callbacks DorbeZaApp hands it (play, preview the guide of a channel).
 */
@OptIn(ExperimentalTestApi::class)
class ChannelListScreenTest {
    /**
     * The harness is closed by use when the body returns or throws, so each test gets a fresh one.
     */
    private fun withScreen(playlist: String = "playlist.m3u", job: ComposeUiTest.(PlayerHarness) -> Unit) =
        PlayerHarness().use { harness ->
            val vm = harness.vm
            // 0 means the playlist is not added yet. The wait below depends on a real id always
            // being above 0.
            var playlistId = 0L
            // The add runs in the background and the callback fills in the id later. Selecting it
            // before then would select nothing, which is why the wait comes first.
            vm.addPlaylistUrl("Test", harness.url(playlist)) { playlistId = it }
            runComposeUiTest {
                setContent {
                    // The theme mode is read from collected state, so a theme change in the view
                    // model recomposes the screen.
                    DorbeZaTheme(vm.uiState.collectAsState().value.themeMode) {
                        // Play and guide preview get the same callbacks the app passes, so clicks
                        // reach the view model as they would in use.
                        Surface { ChannelListScreen(vm, onPlay = PlayChannelRef(vm), onPreviewGuideChannel = PreviewGuideChannelRef(vm), onBack = {}) }
                    }
                }
                // Polls for up to 30 s until the add callback has run.
                waitUntil(timeoutMillis = 30_000) { playlistId > 0 }
                // Runs on the UI thread once Compose is idle, so the selection does not race the
                // first composition.
                runOnIdle { vm.selectPlaylist(playlistId) }
                // Called inside runComposeUiTest, so every ComposeUiTest helper below works in the
                // body.
                job(harness)
            }
        }

    /**
     * Waits for the text first, because onNodeWithText fails at once when no node matches yet. The
     * substring match lets "News (1)" find a longer label.
     */
    private fun ComposeUiTest.click(text: String) {
        awaitText(text)
        onNodeWithText(text, substring = true).performClick()
    }

    /**
     * Passes once no node contains the text at all. A substring match means "News One" also counts
     * "★ News One".
     */
    private fun ComposeUiTest.awaitGone(text: String) =
        waitUntil(timeoutMillis = 30_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }

    /**
     * Lists the favourite rows from top to bottom. Rows are sorted by their top edge, and each
     * row's text parts are joined and cut after the star: "★ Kids Zone" becomes "Kids Zone".
     */
    private fun ComposeUiTest.favouritesShown(): List<String> =
        onAllNodesWithText("★", substring = true).fetchSemanticsNodes()
            .sortedBy { it.boundsInRoot.top }
            .map { node -> node.config[androidx.compose.ui.semantics.SemanticsProperties.Text].joinToString().substringAfter("★ ") }

    /**
     * The live section is shown first, so its group "News (1)" needs no section click. Picking it
     * must show News One and hide the Kids Zone channel.
     */
    @Test
    fun browsesTheFourSectionsByGroup() = withScreen {
        click("News (1)")
        awaitText("News One")
        awaitGone("Kids Zone")
        // Each triple gives the section tab, its group label with the channel count, and a title
        // that group must list.
        for ((section, group, title) in listOf(
            Triple("Movies", "Movies (1)", "The Matrix"),
            Triple("Series", "TV Shows (1)", "Space Saga"),
            Triple("Sport", "Sport (1)", "Sport Live"),
        )) {
            // Switching section and then going back to Groups shows that section's groups.
            onNodeWithText(section).performClick()
            onNodeWithText("Groups").performClick()
            click(group)
            awaitText(title)
        }
        // After the other sections the live channel must no longer be listed.
        awaitGone("News One")
    }

    /**
     * The filter applies to group names first: "kid" leaves Kids (1) and drops News (1). Switching
     * to all channels keeps the filter, so only Kids Zone remains.
     */
    @Test
    fun searchFiltersGroupsAndChannels() = withScreen {
        awaitText("News (1)")
        click("Search / Filter groups\u2026")
        // hasSetTextAction matches the one editable field. onNode fails if there are zero or
        // several.
        onNode(hasSetTextAction()).performTextInput("kid")
        awaitGone("News (1)")
        awaitText("Kids (1)")
        onNodeWithText("Channels: All").performClick()
        awaitText("Kids Zone")
        awaitGone("News One")
    }

    /**
     * A long click toggles a channel's favourite mark, and a marked name gets the "★ " prefix.
     */
    @Test
    fun favouritesAreMarkedReorderedAndUnmarked() = withScreen {
        click("Channels: All")
        for (name in listOf("News One", "Kids Zone")) {
            awaitText(name)
            onNodeWithText(name).performTouchInput { longClick() }
            awaitText("★ $name")
        }
        onNodeWithText("Groups").performClick()
        click("Favourites (2)")
        awaitText("Move up")
        // The order is taken from the screen rather than assumed, so only the set of names is
        // checked here.
        val before = favouritesShown()
        assertEquals(setOf("News One", "Kids Zone"), before.toSet())
        // The second row's Move up swaps the two rows. With [A, B] shown, the expected result is
        // [B, A].
        onAllNodesWithText("Move up")[1].performClick()
        waitUntil(timeoutMillis = 30_000) { favouritesShown() == before.reversed() }
        // After the swap, before[0] is the lower row. A long click unmarks it, so only before[1]
        // must remain.
        onNodeWithText("★ ${before[0]}").performTouchInput { longClick() }
        waitUntil(timeoutMillis = 30_000) { favouritesShown() == listOf(before[1]) }
    }

    /**
     * Clicking News One shows its guide from the served XMLTV. Cartoon Club must not appear, as it
     * belongs to another channel.
     */
    @Test
    fun guideListsTheChannelsProgrammesFromTheXmltv() = withScreen {
        click("Channels: All")
        click("News One")
        awaitText("Headlines")
        awaitText("Business Hour")
        onNodeWithText("Cartoon Club", substring = true).assertDoesNotExist()
    }

    /**
     * Clicking a channel plays it through onPlay, which adds it to the recent list. "Clear recent"
     * is only shown while that list has entries.
     */
    @Test
    fun recentChannelsAreListedAndCleared() = withScreen { harness ->
        click("Channels: All")
        click("Kids Zone")
        onNodeWithText("Groups").performClick()
        click("Clear recent")
        awaitGone("Clear recent")
        // Also checks the view model's list, not just the screen.
        assertEquals(emptyList<Any>(), harness.vm.recent.value)
    }

    /**
     * The test starts from series.m3u. Opening an episode must start the player with it.
     */
    @Test
    fun seriesListsEpisodesAndOffersTheNextOne() = withScreen("series.m3u") { harness ->
        val vm = harness.vm
        click("Series")
        click("Channels: All")
        click("Space Saga")
        click("S1 E1: Pilot")
        waitUntil(timeoutMillis = 30_000) { vm.uiState.value.currentPlayerItem != null }
        // What the player does at the end of the episode.
        runOnIdle {
            val item = vm.uiState.value.currentPlayerItem!!
            // Position equal to duration (60 s) with finished = true marks the episode watched.
            // The list then shows "(watched)" and offers the next episode.
            vm.savePlaybackProgress(item, 60_000, 60_000, finished = true)
            vm.closePlayer()
        }
        awaitText("S1 E1: Pilot (watched)")
        click("Next episode: S1 E2: Second")
        // The wait reads the episode title of the current player item, which proves the
        // next-episode entry starts playback.
        waitUntil(timeoutMillis = 30_000) { vm.uiState.value.currentPlayerItem?.seriesEpisode?.title == "Second" }
    }

    /**
     * The expected values show what the title key does: tags such as "[EN]" or "EN |", the year,
     * quality words and the file extension are removed and the rest is lower-cased. "2020 HD"
     * leaves nothing, so it falls back to "channel-" plus the row id.
     */
    @Test
    fun vodTitlesAreListedOnceAndRailsShareNoTitle() {
        fun row(id: Long, name: String) =
            ChannelFavouriteRow(id, 1, name, "http://h/movie/$id.mp4", null, "Movies", null, null, ChannelContentType.MOVIE, id, false)
        val matrix = row(1, "[EN] The Matrix (1999) 1080p.mkv")
        val matrixAgain = row(2, "EN | The Matrix HD")
        val heat = row(3, "Heat 4K")
        val unnamed = row(4, "2020 HD")
        assertEquals(listOf("the matrix", "the matrix", "heat", "channel-4"), listOf(matrix, matrixAgain, heat, unnamed).map { it.vodCatalogueTitleKey() })
        // The first row for each key is kept, so matrixAgain is dropped and the order otherwise
        // stays the same.
        assertEquals(listOf(matrix, heat, unnamed), deduplicateVodTitles(listOf(matrix, matrixAgain, heat, unnamed)))
        // With limitPerRail = 1: Recommended takes matrix. "Empty" only has a title already used,
        // so the rail is left out. All skips matrix, takes heat, and stops before unnamed.
        assertEquals(
            listOf("Recommended" to listOf(matrix), "All" to listOf(heat)),
            buildDistinctVodRails(listOf("Recommended" to listOf(matrix, matrixAgain), "Empty" to listOf(matrixAgain), "All" to listOf(matrix, heat, unnamed)), limitPerRail = 1),
        )
    }
}
