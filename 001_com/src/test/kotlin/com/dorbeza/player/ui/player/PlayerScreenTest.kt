package com.dorbeza.player.ui.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.tooling.ComposeToolingApi
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.dorbeza.player.data.model.ChannelContentType
import com.dorbeza.player.data.model.RecordingSettings
import com.dorbeza.player.data.model.RecordingTargetType
import com.dorbeza.player.data.recording.NasProtocol
import com.dorbeza.player.data.recording.NasShareConfig
import com.dorbeza.player.data.recording.NasShareConfigStore
import com.dorbeza.player.data.repository.ChannelFavouriteRow
import com.dorbeza.player.data.repository.seriesEpisodes
import com.dorbeza.player.ui.DorbeZaApp
import com.dorbeza.player.ui.PlayerHarness
import com.dorbeza.player.ui.shares
import com.dorbeza.player.ui.theme.DorbeZaTheme
import com.dorbeza.player.util.ServiceLocator
import com.dorbeza.player.viewmodel.AppViewModel
import com.sun.net.httpserver.HttpExchange
import java.awt.Canvas
import java.awt.Color
import java.awt.Container
import java.awt.Rectangle
import java.awt.Robot
import java.awt.event.InputEvent
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.fail

/**
 * The player screen, and the channel list's preview in DorbeZaApp, over Debian's VLC: a 20 s clip
 * (320x180, no sound) served from this machine with byte ranges, in a playlist added through the
 * view model. The screen is shown in a real window under Xvfb, as Main shows the app: the video
 * surface is a Swing panel, which a runComposeUiTest scene cannot host. Controls are found and
 * pressed through the window's semantics, as a user's click would.
 */
class PlayerScreenTest {
    private lateinit var harness: PlayerHarness
    private lateinit var vm: AppViewModel
    private var window: ComposeWindow? = null

    @BeforeEach
    fun setUp() {
        // Movie metadata and engagement metrics go out as a movie or episode starts: to the
        // harness's server, which answers 404.
        harness = PlayerHarness()
        listOf("/live/", "/movie/", "/series/").forEach { harness.server.createContext(it, ::serveClip) }
        vm = harness.vm
    }

    @AfterEach
    fun tearDown() {
        onEdt { window?.dispose() }
        harness.close()
    }

    @Test
    fun playsChannelPausesAndSwitchesChannel() {
        vm.play(row(ChannelContentType.LIVE, "Clip News"))
        show()
        awaitNode { it.text() == "Playing" }
        awaitNode { it.text() == "SD" }
        click("Pause")
        awaitNode { it.text() == "Paused" }
        click("Play")
        awaitNode { it.text() == "Playing" }

        click("Next channel")
        awaitNode { it.text() == "Gone News" }
        click("Previous channel")
        awaitNode { it.text() == "Clip News" }
        awaitNode { it.text() == "Playing" }
    }

    @Test
    fun seeksMovieAndResumesItAfterReopening() {
        val movie = row(ChannelContentType.MOVIE, "Clip Movie")
        vm.play(movie)
        show()
        awaitNode { it.text() == "Playing" }
        // LibVLC lands on the frame just before the asked position, and reads 0 while it seeks.
        seek(12_000f)
        awaitPosition { it >= 11 }
        Thread.sleep(500)
        awaitPosition { it >= 11 }
        click("Back")
        // Saved as the screen leaves.
        awaitTrue { vm.playbackProgressFor(movie).positionMs > 0L }
        assertTrue(vm.playbackProgressFor(movie).positionMs in 11_000L..16_000L)

        vm.play(movie)
        click("Resume from 0:1")
        awaitNode { it.text() == "Playing" }
        awaitPosition { it >= 11 }
    }

    @Test
    fun playsNextEpisodeWhenTheEpisodeEnds() {
        val saga = row(ChannelContentType.SERIES, "Clip Saga")
        val episodes = runBlocking { ServiceLocator.streamRepository.seriesEpisodes(saga) }
        assertEquals(listOf("Pilot", "Second"), episodes.map { it.title })
        vm.playSeriesEpisode(saga, episodes[0])
        show()
        awaitNode { it.text() == "Playing" }
        awaitNode { it.text().startsWith("Next: S1 E2 Second") }
        seek(18_000f)
        awaitTrue { vm.uiState.value.currentPlayerItem?.seriesEpisode == episodes[1] }
        awaitNode { it.text() == "Clip Saga - S1 E2: Second" }
        awaitNode { it.text() == "Playing" }
        assertTrue(vm.playbackProgressForEpisode(saga, episodes[0]).finished)
    }

    @Test
    fun showsFailureOfStreamThatWontPlay() {
        vm.play(row(ChannelContentType.LIVE, "Gone News"))
        show()
        awaitNode { it.text() == PlaybackFailure.UNKNOWN.message }
        awaitNode { it.text() == "Retry" }
    }

    @Test
    fun playsALiveChannelClickedInTheChannelListInThePreview() {
        row(ChannelContentType.LIVE, "Clip News")
        show { DorbeZaApp(vm) }
        click("Open", exact = true)
        click("News (2)")
        // The row answers a pointer tap, as a user's click gives it.
        val channel = awaitNode { it.text().removePrefix("› ") == "Clip News" }
        val robot = Robot()
        onEdt {
            val at = window!!.contentPane.locationOnScreen
            robot.mouseMove(at.x + channel.boundsInWindow.center.x.toInt(), at.y + channel.boundsInWindow.center.y.toInt())
        }
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK)
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK)
        val playing = awaitNode { it.text() == "Playing: Clip News" }
        // The clip's colour bars show in the middle of the video drawn over the preview area.
        awaitTrue {
            onEdt {
                // VLC's canvas, not the window-wide one Compose draws on.
                val video = canvases(window!!).firstOrNull { it.isShowing && it.width in 1..<window!!.width } ?: return@onEdt false
                val at = window!!.contentPane.locationOnScreen
                val shown = Rectangle(video.locationOnScreen, video.size)
                assertTrue(shown.contains(at.x + playing.boundsInWindow.left.toInt() + 1, at.y + playing.boundsInWindow.top.toInt() + 1))
                Color(robot.createScreenCapture(Rectangle(shown.centerX.toInt(), shown.centerY.toInt(), 1, 1)).getRGB(0, 0))
                    .let { it.red + it.green + it.blue > 150 }
            }
        }
    }

    @Test
    fun playsAMultiscreenLayoutAndActivatesAPanel() {
        openMultiscreen("multiscreen.m3u", "1+2 Layout")
        awaitNode { it.text() == "1: Clip News (active)" }
        // The two clips' colour bars show in their panels; the third channel's stream fails.
        awaitTrue { onEdt { shownVideos().let { shown -> shown.size == 3 && shown.count { it.showsColour() } == 2 } } }
        awaitNode { it.text() == "This channel could not be played" }
        click("2: Clip Sport")
        awaitNode { it.text() == "2: Clip Sport (active)" }
        awaitNode { it.text() == "1: Clip News" }
    }

    @Test
    fun playsFourChannelsInTheGridAndExpandsOne() {
        openMultiscreen("grid.m3u", "4-Screen Grid")
        awaitTrue { onEdt { shownVideos().count { it.showsColour() } == 4 } }
        click("Expand")
        awaitNode { it.text() == "Collapse" }
        // The active panel's video grows over the others'
        awaitTrue { onEdt { shownVideos().map { it.width * it.height }.sortedDescending().let { it.size == 4 && it[0] > 3 * it[1] } } }
    }

    /** A trial's Multiscreen with two seconds left: the service grants them, then no more, and the screen closes. */
    @Test
    fun aTrialsMultiscreenClosesWhenTheServiceStopsGranting() {
        var left = 2
        harness.close()
        harness = PlayerHarness(transport = { action, _, seconds ->
            val now = System.currentTimeMillis() / 1000
            val grant = if (action == "consume") minOf(seconds, left) else 0
            left -= grant
            val multiscreen = JSONObject().put("type", "TEASER_DURATION").put("locked", left == 0).put("limit", 2).put("remaining", left)
            JSONObject().put("tier", "trial").put("features", JSONObject().put("multiscreen", multiscreen))
                .put("allowed", grant > 0).put("granted_seconds", grant).put("grant_expires_at", now + grant).put("server_time", now)
        })
        vm = harness.vm
        openMultiscreen("multiscreen.m3u", "1+2 Layout")
        click("Start session")
        awaitNode { it.text() == "1: Clip News (active)" }
        awaitNode { it.text() == "Plan and activation" }
        awaitTrue { nodes().none { it.text().startsWith("1: Clip News") } }
        assertEquals(0, left)
    }

    @Test
    fun recordsAProgrammeFromTheGuideAndPlaysTheRecording() {
        val folder = harness.home.resolve("Recordings").toFile().apply { mkdirs() }
        vm.updateRecordingSettings(RecordingSettings(outputUri = folder.toURI().toString(), defaultStartPaddingMillis = 0, defaultEndPaddingMillis = 0))
        recordsFromTheGuideAndPlays(folder)
    }

    /**
     * Debian's samba and nfs-ganesha share a folder, started by the commander's shares script as its
     * tests start them; the NAS settings are saved as the Recordings screen's "Record to this
     * folder" saves them (that screen's NAS steps are tested over SMB in RecordingsScreenTest).
     */
    @Test
    fun recordsToAnNfsExportAndPlaysTheRecordingFromIt() =
        recordsToTheShareAndPlays(NasShareConfig(NasProtocol.NFS, "127.0.0.1", share = "share", uid = 0, gid = 0))

    @Test
    fun recordsToAnSmbShareAndPlaysTheRecordingFromIt() =
        recordsToTheShareAndPlays(NasShareConfig(NasProtocol.SMB, "127.0.0.1", share = "share", username = "root", password = "secret"))

    private fun recordsToTheShareAndPlays(config: NasShareConfig) {
        val servers = harness.home.resolve("shares").toFile()
        shares("start", servers)
        try {
            NasShareConfigStore.save(ServiceLocator.appSettings, config)
            vm.updateRecordingSettings(
                RecordingSettings(RecordingTargetType.NAS, nasBaseUrl = config.destinationUri, defaultStartPaddingMillis = 0, defaultEndPaddingMillis = 0),
            )
            recordsFromTheGuideAndPlays(File(servers, "share"))
        } finally {
            shares("stop", servers)
        }
    }

    /** Records the programme on air from the guide into [folder] (as settings give it) and plays the recording. */
    private fun recordsFromTheGuideAndPlays(folder: File) {
        // A programme on air until a few seconds from now; its stream stays open past that.
        val stopAt = (System.currentTimeMillis() / 1_000 + 25) * 1_000
        val xmltv = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        harness.server.createContext("/dvr/guide.xml") { exchange ->
            val guide = """<tv><channel id="dvr.news"/><programme channel="dvr.news" start="${xmltv.format(Date(stopAt - 3_600_000))} +0000"
                |stop="${xmltv.format(Date(stopAt))} +0000"><title>Evening News</title></programme></tv>""".trimMargin().toByteArray()
            exchange.sendResponseHeaders(200, guide.size.toLong())
            exchange.responseBody.use { it.write(guide) }
        }
        harness.server.createContext("/dvr/news.mp4") { exchange ->
            thread {
                exchange.sendResponseHeaders(200, 0)
                exchange.responseBody.use { body ->
                    body.write(CLIP)
                    body.flush()
                    Thread.sleep((stopAt - System.currentTimeMillis() + 1_000).coerceAtLeast(0))
                    body.write(FREE_BOX)
                }
            }
        }
        val channel = row(ChannelContentType.LIVE, "Clip News", "dvr.m3u")
        show { DorbeZaApp(vm) }
        click("Open", exact = true)
        // What focusing the channel in the list does.
        onEdt { vm.previewGuideChannel(channel) }
        awaitNode { it.text().startsWith("Evening News") || it.text().contains(" Evening News") }
        click("Record", exact = true)
        click("Recordings")
        click("Settings")
        click("Test storage and refresh readiness")
        awaitNode { it.text().matches(Regex("(LOCAL: Storage|NAS: NAS) write/read/delete test passed")) }
        click("Completed")
        awaitNode { it.text().startsWith("Completed · ") }
        assertEquals(listOf(CLIP.size + FREE_BOX.size.toLong()), folder.listFiles()!!.filter { it.name.endsWith(" - Clip News - 1.ts") }.map { it.length() })
        click("Play")
        awaitNode { it.text() == "Playing" }
    }

    /** The app on the channel list of [playlist], and its Multiscreen [layout] picked. */
    private fun openMultiscreen(playlist: String, layout: String) {
        row(ChannelContentType.LIVE, "Clip News", playlist)
        show { DorbeZaApp(vm) }
        click("Open", exact = true)
        click("Multiscreen")
        click(layout)
    }

    /** VLC's canvases showing, not the window-wide one Compose draws on. */
    private fun shownVideos(): List<Canvas> = canvases(window!!).filter { it.isShowing && it.width in 1..<window!!.width }

    /** Whether the middle of the canvas shows the clip's colour bars, not black. */
    private fun Canvas.showsColour(): Boolean {
        val at = locationOnScreen
        return Color(Robot().createScreenCapture(Rectangle(at.x + width / 2, at.y + height / 2, 1, 1)).getRGB(0, 0))
            .let { it.red + it.green + it.blue > 150 }
    }

    private fun canvases(container: Container): List<Canvas> =
        container.components.flatMap { if (it is Canvas) listOf(it) else if (it is Container) canvases(it) else emptyList() }

    private fun row(type: ChannelContentType, name: String, playlist: String = "media.m3u"): ChannelFavouriteRow {
        val id = CompletableFuture<Long>()
        vm.addPlaylistUrl("Clips", harness.url(playlist)) { id.complete(it) }
        val playlistId = id.get(TIMEOUT_MS, TimeUnit.MILLISECONDS)
        vm.selectPlaylist(playlistId)
        return runBlocking { ServiceLocator.streamRepository.observeChannels(playlistId, type).first() }
            .first { it.name == name }
    }

    /** The player as the app shows it for the view model's current item, or [content]. */
    private fun show(
        content: @Composable () -> Unit = {
            vm.uiState.collectAsState().value.currentPlayerItem?.let { item ->
                PlayerScreen(
                    vm, item, vm::savePlaybackProgress, { vm.startPlaybackOver(it) },
                    vm::playNextSeriesEpisode, vm::closePlayer,
                )
            }
        },
    ) = onEdt {
        window = ComposeWindow().apply {
            setSize(960, 640)
            setContent {
                val state by vm.uiState.collectAsState()
                DorbeZaTheme(state.themeMode) { content() }
            }
            isVisible = true
        }
    }

    private fun seek(positionMs: Float) {
        val slider = awaitNode { it.config.getOrNull(SemanticsActions.SetProgress) != null && it.isEnabled() }
        onEdt { slider.config[SemanticsActions.SetProgress].action!!(positionMs) }
    }

    private fun click(label: String, exact: Boolean = false) {
        val button = awaitNode { (if (exact) it.text() == label else it.text().startsWith(label)) && it.config.getOrNull(SemanticsActions.OnClick) != null && it.isEnabled() }
        onEdt { button.config[SemanticsActions.OnClick].action!!() }
    }

    /** Waits until the position shown ("0:12 / 0:20") in whole seconds matches. */
    private fun awaitPosition(predicate: (Int) -> Boolean) = awaitNode { node ->
        Regex("""^(\d+):(\d\d) / """).find(node.text())
            ?.let { predicate(it.groupValues[1].toInt() * 60 + it.groupValues[2].toInt()) } == true
    }

    private fun awaitNode(predicate: (SemanticsNode) -> Boolean): SemanticsNode {
        var found: SemanticsNode? = null
        awaitTrue { found = nodes().firstOrNull(predicate); found != null }
        return found!!
    }

    private fun awaitTrue(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + TIMEOUT_MS
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("timed out; shown: ${nodes().map { it.text() }.filter { it.isNotEmpty() }}")
            Thread.sleep(100)
        }
    }

    @OptIn(ComposeToolingApi::class)
    private fun nodes(): List<SemanticsNode> = onEdt {
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
        window?.semanticsOwners.orEmpty().flatMap { all(it.rootSemanticsNode) }
    }

    private fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString(" ") { it.text }

    private fun SemanticsNode.isEnabled() = config.getOrNull(SemanticsProperties.Disabled) == null

    private fun <T> onEdt(block: () -> T): T {
        var result: Result<T>? = null
        SwingUtilities.invokeAndWait { result = runCatching(block) }
        return result!!.getOrThrow()
    }

    /** The clip, with byte ranges as a provider's server answers them (VLC seeks with them). */
    private fun serveClip(exchange: HttpExchange) {
        val range = exchange.requestHeaders.getFirst("Range")?.let { Regex("""bytes=(\d+)-(\d*)""").find(it) }
        val start = range?.groupValues?.get(1)?.toInt()?.coerceAtMost(CLIP.size) ?: 0
        val end = range?.groupValues?.get(2)?.toIntOrNull()?.coerceAtMost(CLIP.size - 1) ?: (CLIP.size - 1)
        exchange.responseHeaders.add("Accept-Ranges", "bytes")
        exchange.responseHeaders.add("Content-Type", "video/mp4")
        if (range != null) exchange.responseHeaders.add("Content-Range", "bytes $start-$end/${CLIP.size}")
        val body = CLIP.copyOfRange(start, (end + 1).coerceAtLeast(start))
        exchange.sendResponseHeaders(if (range != null) 206 else 200, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private companion object {
        const val TIMEOUT_MS = 60_000L
        val CLIP: ByteArray = PlayerScreenTest::class.java.getResource("/player/clip.mp4")!!.readBytes()

        /** An empty MP4 box, sent after the recorded programme's end. */
        val FREE_BOX = byteArrayOf(0, 0, 0, 8) + "free".toByteArray()
    }
}
