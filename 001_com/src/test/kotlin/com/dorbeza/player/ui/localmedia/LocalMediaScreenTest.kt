/*
 * Drives the local media screen through DorbeZaApp over a fresh PlayerHarness per test, using a
 * generated folder of four 40 × 30 PNGs, the served clip and a text file. Folders are added
 * through a replaced folder picker that returns the folder's URI at once. The tests cover
 * entitlement locking, listing filters and sort order, the photo viewer and its overlay, the
 * slideshow clock, source removal, SMB and DLNA browsing against local server processes, and video
 * playback in a real window. Most tests use the Compose test rule. playsAVideo instead shows a
 * ComposeWindow and reads and clicks semantics nodes on the Swing event thread through onEdt and
 * awaitNode.
 */
package com.dorbeza.player.ui.localmedia

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.tooling.ComposeToolingApi
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.dorbeza.player.data.entitlements.PremiumFeature
import com.dorbeza.player.data.localmedia.LocalMediaRepository
import com.dorbeza.player.data.localmedia.LocalMediaSourceType
import com.dorbeza.player.data.localmedia.MetadataOverlay
import com.dorbeza.player.data.localmedia.SavedMediaSource
import com.dorbeza.player.ui.DorbeZaApp
import com.dorbeza.player.ui.PlayerHarness
import com.dorbeza.player.ui.awaitText
import com.dorbeza.player.ui.shares
import com.dorbeza.player.ui.showApp
import com.dorbeza.player.ui.theme.DorbeZaTheme
import com.dorbeza.player.util.PlatformServices
import com.dorbeza.player.util.ServiceLocator
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import javax.imageio.ImageIO
import javax.swing.SwingUtilities
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.fail

/**
 * The local media screen through DorbeZaApp (see [PlayerHarness]): a folder of tiny generated
 * photos and the served clip, added through the folder picker, which answers as a user would.
 */
@OptIn(ExperimentalTestApi::class)
class LocalMediaScreenTest {
    @Test
    fun staysClosedWhileThePhotoFrameCheckIsUnanswered() = PlayerHarness(access = false).use { h ->
        runComposeUiTest {
            showApp(h.vm)
            // Without the entitlement answer, Home marks the Photo Frame entry as locked.
            onNodeWithContentDescription("Photo Frame locked").assertExists()
            onNodeWithText("Local media").performClick()
            // Clicking Local media raises the PHOTO_FRAME upsell instead of opening the screen.
            // Home stays shown, and the settings entry never appears.
            waitUntil(timeoutMillis = 10_000) { ServiceLocator.entitlements.upsell.value == PremiumFeature.PHOTO_FRAME }
            onNodeWithText("Add a playlist").assertExists()
            onNodeWithText("Photo Frame settings").assertDoesNotExist()
        }
    }

    @Test
    fun addsAFolderAndBrowsesItWithFilterAndSort() = PlayerHarness().use { h ->
        val folder = mediaFolder(h)
        runComposeUiTest {
            openSource(h, folder)
            awaitText("clip.mp4")
            // The default listing puts the folder first and then the files by name. notes.txt is
            // left out of the listing.
            assertEquals(listOf("sub", "a.png", "b.png", "clip.mp4"), shownOrder())
            onNodeWithText("notes.txt").assertDoesNotExist()
            onNodeWithText("Newest first").performClick()
            // Newest first orders by modification time: clip.mp4 was copied just now, and b.png's
            // timestamp is later than a.png's. The folder stays first.
            assertEquals(listOf("sub", "clip.mp4", "b.png", "a.png"), shownOrder())
            onNodeWithText("Photos").performClick()
            // The Photos filter drops clip.mp4 and keeps the newest-first order.
            assertEquals(listOf("sub", "b.png", "a.png"), shownOrder())
            onNodeWithText("sub").performClick()
            awaitText("c.png")
            // The sort carries into the subfolder: d.png's timestamp is later than c.png's, so
            // d.png comes first.
            assertEquals(listOf("d.png", "c.png"), shownOrder())
        }
    }

    @Test
    fun showsAPhotoWithItsOverlay() = PlayerHarness().use { h ->
        val folder = mediaFolder(h)
        runComposeUiTest {
            showApp(h.vm)
            onNodeWithText("Local media").performClick()
            onNodeWithText("Photo Frame settings").performClick()
            onNodeWithText("Standard").performClick()
            onNodeWithText("Back").performClick()
            addFolder(folder)
            onNodeWithText("Open").performClick()
            onNodeWithText("a.png").performClick()
            // "40 × 30" is the generated image's size, shown by the Standard overlay chosen above.
            awaitText("40 × 30")
            onNodeWithText("a.png").assertExists()
            onNodeWithText("Next").performClick()
            awaitText("b.png")
        }
        // A fresh repository over the app settings reads the overlay choice back, showing that it
        // was persisted.
        assertEquals(MetadataOverlay.STANDARD, LocalMediaRepository(ServiceLocator.appSettings).photoFrameSettings().metadataOverlay)
    }

    @Test
    fun slideshowAdvancesInTheChosenOrder() = PlayerHarness().use { h ->
        val folder = mediaFolder(h)
        runComposeUiTest {
            showApp(h.vm)
            onNodeWithText("Local media").performClick()
            onNodeWithText("Photo Frame settings").performClick()
            onNodeWithText("Sequential").performClick()
            onNodeWithText("5").performClick()
            // Still photos: a zooming one asks for every frame, which this test draws one by one.
            onNodeWithText("Crossfade").performClick()
            onNodeWithText("Back").performClick()
            addFolder(folder)
            onNodeWithText("Open").performClick()
            onNodeWithText("sub").performClick()
            awaitText("d.png")
            // The show never rests, so its clock is moved by hand.
            mainClock.autoAdvance = false
            onNodeWithText("Start Photo Frame").performClick()
            val shown = { name: String -> onAllNodesWithText(name).fetchSemanticsNodes().isNotEmpty() }
            waitUntil(timeoutMillis = 10_000) { mainClock.advanceTimeByFrame(); shown("Stop Photo Frame") }
            // In sequential order the show starts with c.png, the first photo of sub by name.
            assertTrue(shown("c.png"))
            // The clock is then moved in 500 ms steps until d.png appears; c.png being gone shows
            // the photo was replaced, not added.
            waitUntil(timeoutMillis = 60_000) { mainClock.advanceTimeBy(500); shown("d.png") }
            assertFalse(shown("c.png"))
        }
    }

    @Test
    fun removesASource() = PlayerHarness().use { h ->
        runComposeUiTest {
            openSource(h, mediaFolder(h))
            onNodeWithText("Sources").performClick()
            onNodeWithText("Remove").performClick()
            awaitText("No sources yet")
        }
        // A fresh repository confirms that the removal was persisted, not only hidden on screen.
        assertTrue(LocalMediaRepository(ServiceLocator.appSettings).sources().isEmpty())
    }

    /** Debian's samba shares a copy of the folder (see [shares]) with user root's password. */
    @Test
    fun addsAnSmbShareAndBrowsesIt() = PlayerHarness().use { h ->
        val servers = h.home.resolve("shares").toFile()
        // The shares script serves the "share" directory under the directory it is given, so the
        // media folder is copied there first.
        mediaFolder(h).toFile().copyRecursively(File(servers, "share"))
        shares("start", servers)
        try {
            runComposeUiTest {
                showApp(h.vm)
                onNodeWithText("Local media").performClick()
                onNodeWithText("Add SMB share").performClick()
                onNodeWithText("Server").performTextInput("127.0.0.1")
                onNodeWithText("Share").performTextInput("share")
                onNodeWithText("User name").performTextInput("root")
                onNodeWithText("Password").performTextInput("secret")
                onNodeWithText("Connect").performClick()
                // Connecting is done once the source's Open button appears, which may take up to
                // 30 s.
                waitUntil(timeoutMillis = 30_000) { onAllNodesWithText("Open").fetchSemanticsNodes().isNotEmpty() }
                onNodeWithText("Open").performClick()
                awaitText("clip.mp4")
                onNodeWithText("sub").performClick()
                awaitText("d.png")
            }
        } finally {
            // The shares are stopped in finally, so a failed test does not leave them running.
            shares("stop", servers)
        }
    }

    /** Debian's minidlna serves the folder on a port of this machine; Find DLNA servers asks the network for it. */
    @Test
    fun findsADlnaServerAndBrowsesIt() = PlayerHarness().use { h ->
        val folder = mediaFolder(h)
        val dlna = Files.createDirectories(h.home.resolve("dlna"))
        // The process id in the name makes the server distinguishable from any other DLNA server
        // the search finds.
        val name = "Shelf ${ProcessHandle.current().pid()}"
        // The port is one found free a moment earlier, and the database and log go into the
        // harness's home, which close deletes.
        Files.writeString(dlna.resolve("minidlna.conf"), "media_dir=$folder\ndb_dir=$dlna\nlog_dir=$dlna\ninotify=no\n" +
            "port=${java.net.ServerSocket(0).use { it.localPort }}\nfriendly_name=$name\n")
        val minidlna = ProcessBuilder("/usr/sbin/minidlnad", "-d", "-f", "$dlna/minidlna.conf", "-P", "$dlna/pid").redirectErrorStream(true)
            .redirectOutput(dlna.resolve("out.txt").toFile()).start()
        try {
            runComposeUiTest {
                showApp(h.vm)
                onNodeWithText("Local media").performClick()
                onNodeWithText("Find DLNA servers").performClick()
                awaitText(name)
                onNodeWithText("Open").performClick()
                awaitText("Browse Folders")
                onNodeWithText("Browse Folders").performClick()
                awaitText("sub")
                onNodeWithText("sub").performClick()
                awaitText("d")
            }
        } finally {
            minidlna.destroy()
            // waitFor makes sure the process has exited before the harness deletes the directory
            // it writes to.
            minidlna.waitFor()
        }
    }

    /** The video surface is a Swing panel, so the app is shown in a real window, as PlayerScreenTest does. */
    @Test
    fun playsAVideo(): Unit = PlayerHarness().use { h ->
        val folder = mediaFolder(h)
        // The source is saved straight into settings before the window exists, so the screen lists
        // it without the folder picker.
        LocalMediaRepository(ServiceLocator.appSettings)
            .save(SavedMediaSource("media-1", "Holiday", LocalMediaSourceType.USB, treeUri = folder.toUri().toString()))
        var window: ComposeWindow? = null
        try {
            // The window is created and shown on the Swing event thread.
            onEdt {
                window = ComposeWindow().apply {
                    setSize(960, 640)
                    setContent {
                        val state by h.vm.uiState.collectAsState()
                        DorbeZaTheme(state.themeMode) { DorbeZaApp(h.vm) }
                    }
                    isVisible = true
                }
            }
            // Each call collects every semantics node of the window on the event thread, so
            // polling sees the current tree.
            val nodes = {
                @OptIn(ComposeToolingApi::class)
                onEdt { window!!.semanticsOwners.flatMap { all(it.rootSemanticsNode) } }
            }
            // The labels are clicked in turn. "clip.mp4 Video" is a row's texts joined by text()
            // with a space.
            for (label in listOf("Local media", "Open", "clip.mp4 Video")) {
                val button = awaitNode(nodes) { it.text() == label && it.config.getOrNull(SemanticsActions.OnClick) != null }
                // The OnClick action is invoked directly on the event thread, since no test rule
                // drives this window.
                onEdt { button.config[SemanticsActions.OnClick].action!!() }
            }
            awaitNode(nodes) { it.text() == "Playing" }
            // Back releases VLC while its canvas is still shown.
            val back = awaitNode(nodes) { it.text() == "Back" && it.config.getOrNull(SemanticsActions.OnClick) != null }
            onEdt { back.config[SemanticsActions.OnClick].action!!() }
            // After Back, the folder screen's "Start Photo Frame" shows again.
            awaitNode(nodes) { it.text() == "Start Photo Frame" }
        } finally {
            // The window is disposed even when a wait fails.
            onEdt { window?.dispose() }
        }
    }

    /** A folder "Holiday": photos a.png (older) and b.png, the clip, a text file and sub/ with c.png and d.png (newer). */
    private fun mediaFolder(h: PlayerHarness): Path {
        // Creating Holiday/sub also creates Holiday, which is returned as folder.parent.
        val folder = Files.createDirectories(h.home.resolve("Holiday/sub"))
        // Each photo in a pair gets the earlier or the later of two timestamps. clip.mp4 keeps the
        // time it was copied, which makes it the newest file.
        listOf("a.png" to 1_600_000_000_000L, "b.png" to 1_650_000_000_000L, "sub/c.png" to 1_600_000_000_000L, "sub/d.png" to 1_650_000_000_000L)
            .forEach { (name, modified) ->
                val image = BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB)
                image.createGraphics().apply { color = Color.ORANGE; fillRect(0, 0, 40, 30); dispose() }
                val file = folder.parent.resolve(name).toFile()
                ImageIO.write(image, "png", file)
                // The timestamp is set after writing, since the write itself updates it.
                file.setLastModified(modified)
            }
        Files.writeString(folder.parent.resolve("notes.txt"), "not media")
        Files.copy(javaClass.getResourceAsStream("/player/clip.mp4")!!, folder.parent.resolve("clip.mp4"))
        return folder.parent
    }

    /** The folder picker answers [folder]; "Open USB drive" is the picker's button on this desktop. */
    private fun ComposeUiTest.addFolder(folder: Path) {
        // The current services are captured and delegated to, so only the folder picker changes.
        // The replacement stays in ServiceLocator for the rest of the harness's run.
        val platform = ServiceLocator.platformServices
        ServiceLocator.platformServices = object : PlatformServices by platform {
            override fun pickLocalMediaFolder(onPicked: (String?) -> Unit): Boolean {
                onPicked(folder.toUri().toString())
                return true
            }
        }
        onNodeWithText("Open USB drive").performClick()
        awaitText("Authorised folder")
    }

    private fun ComposeUiTest.openSource(h: PlayerHarness, folder: Path) {
        showApp(h.vm)
        onNodeWithText("Local media").performClick()
        addFolder(folder)
        onNodeWithText("Holiday").assertExists()
        onNodeWithText("Open").performClick()
    }

    /** The names of the listing as shown, row by row. */
    private fun ComposeUiTest.shownOrder(): List<String> {
        // waitForIdle lets a filter or sort click settle before the rows are read.
        waitForIdle()
        return onAllNodes(androidx.compose.ui.test.hasClickAction()).fetchSemanticsNodes()
            .filter { node -> node.text().substringBefore(' ').contains('.') || node.text() == "sub Folder" }
            .sortedWith(compareBy({ it.positionInRoot.y }, { it.positionInRoot.x }))
            .map { it.text().substringBefore(' ') }
    }

    /**
     * Returns the node followed by all of its descendants, depth first.
     */
    private fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)

    /**
     * Joins a node's texts with spaces, and gives an empty string when the node has none.
     */
    private fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString(" ") { it.text }

    /**
     * Polls every 100 ms for up to 60 s. A timeout fails with the non-empty texts then shown.
     */
    private fun awaitNode(nodes: () -> List<SemanticsNode>, predicate: (SemanticsNode) -> Boolean): SemanticsNode {
        val end = System.currentTimeMillis() + 60_000
        while (true) {
            nodes().firstOrNull(predicate)?.let { return it }
            if (System.currentTimeMillis() > end) fail("timed out; shown: ${nodes().map { it.text() }.filter { it.isNotEmpty() }}")
            Thread.sleep(100)
        }
    }

    /**
     * Running the block inside runCatching carries its result or exception back to the test
     * thread, where getOrThrow rethrows the block's own exception rather than a wrapped one.
     */
    private fun <T> onEdt(block: () -> T): T {
        var result: Result<T>? = null
        SwingUtilities.invokeAndWait { result = runCatching(block) }
        return result!!.getOrThrow()
    }
}
