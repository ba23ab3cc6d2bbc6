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
import com.dorbeza.player.data.model.ChannelContentType
import com.dorbeza.player.data.repository.ChannelFavouriteRow
import com.dorbeza.player.ui.PlayerHarness
import com.dorbeza.player.ui.awaitText
import com.dorbeza.player.ui.showApp
import com.dorbeza.player.util.ServiceLocator
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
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

    @Test
    fun aNasShareIsBrowsedGivenAFolderAndTestedForRecording() = PlayerHarness().use { h ->
        Samba().use { samba ->
            runComposeUiTest {
                openGuide(h)
                onNodeWithText("Recordings").performClick()
                onNodeWithText("Settings").performClick()
                onNodeWithText("NAS").performClick()
                awaitText("Host")
                onNodeWithText("Host").performTextInput("127.0.0.1")
                onNodeWithText("Port").performTextInput(samba.port.toString())
                onNodeWithText("Share").performTextInput("rec")
                onNodeWithText("Username").performTextInput("nobody")
                // A wrong password first: the share refuses it and the code says so
                onNodeWithText("Password").performTextInput("wrong")
                onNodeWithText("Connect").performClick()
                waitUntil(timeoutMillis = 30_000) { onAllNodesWithText("Could not open the folder: ", substring = true).fetchSemanticsNodes().isNotEmpty() }
                onNodeWithText("Password").performTextClearance()
                onNodeWithText("Password").performTextInput("secret")
                onNodeWithText("Connect").performClick()
                awaitText("Folder: /")
                onNodeWithText("New folder").performTextInput("Shows")
                onNodeWithText("Create folder").performClick()
                awaitText("Folder: /Shows")
                onNodeWithText("Record to this folder").performScrollTo().performClick()
                awaitText("Recordings will be saved in smb://127.0.0.1:${samba.port}/rec/Shows")
                onNodeWithText("Test storage and refresh readiness").performScrollTo().performClick()
                awaitText("NAS write/read/delete test passed")
            }
            assertTrue(File(samba.share, "Shows").isDirectory)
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

/**
 * Debian's smbd serving [share] as "rec" to the user "nobody" (password "secret"), on a free port
 * of this machine. It runs in a session of its own: on leaving, smbd signals its process group.
 */
private class Samba : AutoCloseable {
    private val dir: File = Files.createTempDirectory("dorbeza-smb").toFile().apply { setExecutable(true, false) }
    val share = File(dir, "share").apply { mkdirs(); setWritable(true, false); setExecutable(true, false) }
    val port = ServerSocket(0, 0, InetAddress.getLoopbackAddress()).use { it.localPort }
    private val process: Process

    init {
        DIRECTORIES.forEach { File(dir, it.substringBefore(' ')).mkdirs() }
        val conf = File(dir, "smb.conf")
        conf.writeText(
            """
            [global]
            server role = standalone server
            smb ports = $port
            interfaces = lo
            bind interfaces only = yes
            disable netbios = yes
            load printers = no
            printcap name = /dev/null
            log file = $dir/log
            ${DIRECTORIES.joinToString("\n") { "$it = $dir/${it.substringBefore(' ')}" }}
            [rec]
            path = $share
            read only = no
            """.trimIndent(),
        )
        val user = ProcessBuilder("smbpasswd", "-c", conf.path, "-s", "-a", "nobody").redirectErrorStream(true).start()
        user.outputStream.use { it.write("secret\nsecret\n".toByteArray()) }
        check(user.waitFor() == 0) { "smbpasswd: " + user.inputStream.readAllBytes().decodeToString() }
        process = ProcessBuilder("setsid", "smbd", "--foreground", "--no-process-group", "-s", conf.path)
            .redirectErrorStream(true).redirectOutput(File(dir, "out")).start()
        val end = System.currentTimeMillis() + 20_000
        while (runCatching { Socket(InetAddress.getLoopbackAddress(), port).close() }.isFailure) {
            check(process.isAlive && System.currentTimeMillis() < end) { "smbd did not start: " + File(dir, "out").readText() }
            Thread.sleep(100)
        }
    }

    override fun close() {
        process.destroy()
        process.waitFor()
        dir.deleteRecursively()
    }

    private companion object {
        val DIRECTORIES = listOf("private dir", "lock directory", "state directory", "cache directory", "pid directory", "ncalrpc dir")
    }
}
