/*
 * Drives DorbeZaApp through Compose UI tests over a fresh PlayerHarness per test, which `use`
 * closes at the end, and checks both what is shown and what the view model's flows hold. Each test
 * shows the app with showApp, acts on nodes found by their text, and waits with awaitText or
 * waitUntil because the view model finishes its work asynchronously. Some tests call addPlaylist
 * first, which adds a playlist outside the UI and blocks until its id arrives, so the screen opens
 * with that playlist already stored. The Settings switches are found by position: index 0 is
 * hardware decoding and index 1 is the external player.
 */
package com.dorbeza.player.ui

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.dorbeza.player.data.model.ChannelContentType
import com.dorbeza.player.data.model.PlaylistSourceType
import com.dorbeza.player.util.PickedPlaylistFile
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * The user jobs of Home and Settings, through DorbeZaApp as Main shows it (see [PlayerHarness]).
 */
@OptIn(ExperimentalTestApi::class)
class DorbeZaAppTest {
    @Test
    fun addingAPlaylistIsRefusedWhileTheLicenceCheckIsUnanswered() = PlayerHarness(access = false).use { h ->
        runComposeUiTest {
            showApp(h.vm)
            onNodeWithText("Playlist URL").performTextInput(h.url("playlist.m3u"))
            onNodeWithText("Add playlist").performClick()
            // With access false, the harness's entitlement transport throws, so the licence check
            // stays unanswered and the add is refused with the activation prompt. The empty list
            // shows that nothing was stored.
            awaitText("Trial ended. Activate DorbeZa")
            assertTrue(h.vm.playlists.value.isEmpty())
        }
    }

    @Test
    fun addsPlaylistsByUrlByFileAndAsASingleStreamWithProgress() = PlayerHarness().use { h ->
        runComposeUiTest {
            showApp(h.vm)
            onNodeWithText("Name").performTextInput("Web list")
            onNodeWithText("Playlist URL").performTextInput(h.url("playlist.m3u"))
            onNodeWithText("Add playlist").performClick()
            awaitText("Playlist ready")
            // This summary line is matched whole, so changing the served playlist.m3u or the
            // wording of the counts breaks the test.
            onNodeWithText("3 channels • 1 movies • 1 series").assertExists()
            onNodeWithText("Dismiss").performClick()
            // The next import waits until Dismiss has cleared the view model's progress state to
            // null.
            waitUntil(timeoutMillis = 5_000) { h.vm.playlistImportProgress.value == null }

            // One channel is renamed in the file copy, so the final check can tell the file
            // playlist's channels apart from those of the URL playlist.
            val content = javaClass.getResource("/player/playlist.m3u")!!.readText().replace("News One", "File News")
            // The harness's file picker passes this value to its callback. The playlist then shows
            // as "saved", without the file's extension.
            h.pickedFile = PickedPlaylistFile("saved.m3u", "file:///saved.m3u", content)
            onNodeWithText("Import file…").performClick()
            awaitText("saved")

            onNodeWithText("Single stream").performClick()
            onNodeWithText("Name").performTextInput("Camera")
            onNodeWithText("Stream URL").performTextInput("http://streams.invalid/live/camera.ts")
            onNodeWithText("Add stream").performClick()
            awaitText("Camera")
        }
        // Sorting by id puts the playlists in the order this test added them: URL, then file, then
        // direct stream.
        assertEquals(
            listOf("Web list" to PlaylistSourceType.URL, "saved" to PlaylistSourceType.FILE, "Camera" to PlaylistSourceType.DIRECT),
            h.vm.playlists.value.sortedBy { it.id }.map { it.name to it.sourceType },
        )
        val fileList = h.vm.playlists.value.first { it.name == "saved" }
        // "File News" in place of "News One" shows that the stored live channels came from the
        // picked content, not from the served file.
        assertEquals(listOf("File News", "Kids Zone", "Sport Live"), runBlocking { liveNames(h, fileList.id) })
    }

    @Test
    fun settingsPersistAcrossARestart() = PlayerHarness().use { h ->
        runComposeUiTest {
            showApp(h.vm)
            onNodeWithText("Settings").performClick()
            // The external player switch starts off and is turned on here; the restart check then
            // expects externalPlayerForVod to be true.
            externalPlayerSwitch().assertIsOff().performClick()
            // Hardware decoding starts on and is turned off here, which the restart check reads
            // back as false.
            onAllNodes(isToggleable())[0].assertIsOn().performClick()
            onNodeWithText("Custom user agent").performTextInput("TestAgent")
            onNodeWithText("Parental controls").performClick()
            onNodeWithText("PIN").performTextInput("2468")
            onNodeWithText("Locked groups").performTextInput("Kids")
            onNodeWithText("Enable controls").performClick()
            // This waits on the view model rather than the screen because the restart below reads
            // saved state and must not run before the PIN is stored.
            waitUntil(timeoutMillis = 10_000) { h.vm.uiState.value.parentalPinSet }
        }
        // restart cancels the view model's scope, closes the driver and builds the graph again
        // over the same home, so these values can only come from persisted settings.
        val restarted = h.restart().uiState.value
        assertTrue(restarted.externalPlayerForVod)
        assertFalse(restarted.hardwareDecoding)
        assertEquals("TestAgent", restarted.userAgent)
        assertTrue(restarted.parentalPinSet)
        assertEquals(setOf("Kids"), restarted.parentalGroups)
    }

    @Test
    fun parentalPinLocksAGroupAndUnlocksItOnlyWithTheRightPin() = PlayerHarness().use { h ->
        val sport = addPlaylist(h).let { id -> runBlocking { h.vm.repository.observeChannels(id, ChannelContentType.LIVE).first() } }
            .first { it.groupTitle == "Sport" }
        runComposeUiTest {
            showApp(h.vm)
            onNodeWithText("Settings").performClick()
            enterPin("2468", groups = "Sport", button = "Enable controls")
            waitUntil(timeoutMillis = 10_000) { h.vm.uiState.value.parentalPinSet }
            // play runs inside runOnIdle so it executes after composition settles. Because the
            // group is locked, no player item is set and the locked message appears instead.
            runOnIdle { h.vm.play(sport) }
            assertNull(h.vm.uiState.value.currentPlayerItem)
            assertEquals("This category is locked. Unlock it in Settings.", h.vm.uiState.value.message)

            // A wrong PIN is tried first, so the test shows that only the stored PIN unlocks the
            // group.
            enterPin("1357", button = "Unlock locked groups")
            awaitText("Incorrect PIN.")
            // The field still holds the wrong PIN, so it is cleared before the right one is typed;
            // otherwise the new digits would be appended.
            onNodeWithText("PIN").performTextClearance()
            onNodeWithText("PIN").performTextInput("2468")
            onNodeWithText("Unlock locked groups").performClick()
            awaitText("Lock now")
            runOnIdle { h.vm.play(sport) }
            assertEquals("Sport Live", h.vm.uiState.value.currentPlayerItem?.name)
            // Escape leaves the player for the screen below it.
            pressEscape()
            // "Lock now" only appears while the groups are unlocked. Pressing it must set
            // parentalUnlocked back to false.
            onNodeWithText("Lock now").performClick()
            waitUntil(timeoutMillis = 5_000) { !h.vm.uiState.value.parentalUnlocked }
        }
    }

    @Test
    fun deletesAPlaylist() = PlayerHarness().use { h ->
        addPlaylist(h)
        runComposeUiTest {
            showApp(h.vm)
            awaitText("Local")
            // Only the "Local" playlist exists, so exactly one Delete node matches; onNodeWithText
            // fails if more than one does.
            onNodeWithText("Delete").performClick()
            awaitText("No playlists yet")
        }
        assertTrue(h.vm.playlists.value.isEmpty())
    }

    @Test
    fun reloadsAPlaylistFromItsLink() = PlayerHarness().use { h ->
        addPlaylist(h)
        runComposeUiTest {
            showApp(h.vm)
            awaitText("Local")
            onNodeWithText("Reload").performClick()
            awaitText("Playlist reloaded from saved details")
        }
        // A single "Local" entry shows that reloading replaced the playlist's contents rather than
        // adding a second playlist.
        assertEquals(listOf("Local"), h.vm.playlists.value.map { it.name })
    }

    @Test
    fun escapeGoesBackOneScreen() = PlayerHarness().use { h ->
        addPlaylist(h)
        runComposeUiTest {
            showApp(h.vm)
            onNodeWithText("Settings").performClick()
            awaitText("Parental controls")
            pressEscape()
            awaitText("Add a playlist")

            onNodeWithText("Open").performClick()
            // Waiting until Home's text is gone makes sure the following Escape acts on the opened
            // screen and not on Home.
            waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("Add a playlist")).fetchSemanticsNodes().isEmpty() }
            pressEscape()
            awaitText("Add a playlist")
        }
    }

    /** The second switch: hardware decoding comes first, frame-rate matching is not offered here. */
    private fun ComposeUiTest.externalPlayerSwitch() = onAllNodes(isToggleable())[1]

    /**
     * Scrolls Parental controls into view before clicking it. Locked groups is only typed when
     * groups is given, so the unlock path leaves that field untouched.
     */
    private fun ComposeUiTest.enterPin(pin: String, groups: String? = null, button: String) {
        onNodeWithText("Parental controls").performScrollTo().performClick()
        onNodeWithText("PIN").performTextInput(pin)
        groups?.let { onNodeWithText("Locked groups").performTextInput(it) }
        onNodeWithText(button).performClick()
    }

    /**
     * The id arrives through a callback that may run on another thread, hence the AtomicLong. Zero
     * means "not yet added". The loop polls every 50 ms for up to 30 s, and a failed assertion
     * prints the UI state.
     */
    private fun addPlaylist(h: PlayerHarness): Long {
        val id = AtomicLong()
        h.vm.addPlaylistUrl("Local", h.url("playlist.m3u")) { id.set(it) }
        val deadline = System.currentTimeMillis() + 30_000
        while (id.get() == 0L && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertTrue(id.get() > 0, "playlist not added: ${h.vm.uiState.value}")
        return id.get()
    }

    /**
     * Returns the names of the playlist's live channels from the repository's first emission.
     */
    private suspend fun liveNames(h: PlayerHarness, id: Long) =
        h.vm.repository.observeChannels(id, ChannelContentType.LIVE).first().map { it.name }
}
