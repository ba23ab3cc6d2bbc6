package com.dorbeza.player.ui

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.viewModelScope
import app.cash.sqldelight.db.SqlDriver
import com.dorbeza.player.data.backend.BackendServices
import com.dorbeza.player.data.database.DatabaseDriverFactory
import com.dorbeza.player.data.database.createDatabase
import com.dorbeza.player.data.entitlements.EntitlementManager
import com.dorbeza.player.data.entitlements.PremiumFeature
import com.dorbeza.player.data.portal.DesktopDeviceAssignmentCrypto
import com.dorbeza.player.data.recommendations.MooreMetricsRepository
import com.dorbeza.player.data.recording.DesktopRecordingScheduler
import com.dorbeza.player.data.recording.RecordingRepository
import com.dorbeza.player.data.recording.initializeSmbCryptoSupport
import com.dorbeza.player.data.recording.requireRecordingReady
import com.dorbeza.player.data.repository.StreamRepository
import com.dorbeza.player.shouldDispatchDesktopBack
import com.dorbeza.player.ui.theme.DorbeZaTheme
import com.dorbeza.player.util.DesktopAppSettings
import com.dorbeza.player.util.DesktopBackDispatcher
import com.dorbeza.player.util.DesktopPlatformServices
import com.dorbeza.player.util.DeviceIdentity
import com.dorbeza.player.util.PickedPlaylistFile
import com.dorbeza.player.util.PlatformServices
import com.dorbeza.player.util.ServiceLocator
import com.dorbeza.player.viewmodel.AppViewModel
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.prefs.Preferences
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals

/**
 * The player as Main builds it, for UI tests: the ServiceLocator graph (DesktopAppSettings, the
 * database under a temporary home, the recording scheduler) and one [AppViewModel], with every
 * server the code names pointed at a JDK HttpServer on this machine. The server serves the files
 * of src/test/resources/player, with `@BASE@` replaced by its address and `@HOUR+N@` by the XMLTV
 * time N hours after the current hour (UTC); other paths answer 404, so the portal, release,
 * feedback, metadata, metrics and sports requests fail here, unless [servers] names the address of the
 * backend stand-in (stubs/player-servers), which then answers them. The device identity is fixed
 * (no OS keyring), and the file dialog answers with [pickedFile] as a user would.
 *
 * The entitlement check is answered through EntitlementManager's own transport: paid when
 * [access] is true, otherwise not answered at all, unless a test gives its own [transport].
 * [close] puts the app's own manager back.
 */
internal class PlayerHarness(
    access: Boolean = true,
    servers: String? = null,
    transport: suspend (String, PremiumFeature?, Int) -> JSONObject? = if (access) PAID else NOT_ANSWERED,
) : AutoCloseable {
    val home: Path = Files.createTempDirectory("dorbeza-home")
    val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val base: String
    lateinit var vm: AppViewModel
        private set
    private lateinit var driver: SqlDriver
    private val appEntitlements: EntitlementManager = ServiceLocator.entitlements

    /** What the playlist file dialog answers next; null cancels it. */
    var pickedFile: PickedPlaylistFile? = null

    init {
        System.setProperty("user.home", home.toString())
        clearSettings()
        server.createContext("/") { exchange ->
            val name = exchange.requestURI.path.removePrefix("/")
            val text = PlayerHarness::class.java.getResource("/player/$name")?.readText()?.let(::expand)
            val bytes = text?.toByteArray() ?: ByteArray(0)
            exchange.sendResponseHeaders(if (text == null) 404 else 200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        base = "http://${server.address.hostString}:${server.address.port}"
        System.setProperty("dorbeza.portalBaseUrl", "${servers ?: base}/portal")
        System.setProperty("dorbeza.releasesUrl", "${servers ?: base}/releases/")
        System.setProperty("dorbeza.trialFeedbackEndpoint", "${servers ?: base}/trial-feedback")
        System.setProperty("dorbeza.metadataBaseUrl", "${servers ?: base}/metadata")
        System.setProperty("dorbeza.mooreMetricsBaseUrl", "${servers ?: base}/mooremetrics")
        System.setProperty("dorbeza.sportsBaseUrl", "${servers ?: base}/sports")
        val entitlements = EntitlementManager(transport = transport)
        setEntitlements(entitlements)
        runBlocking { entitlements.refresh(force = true) }
        start()
    }

    /** A served file's address. */
    fun url(name: String) = "$base/$name"

    /** Ends the running view model and builds the graph again over the same home, as a restart. */
    fun restart(): AppViewModel {
        stop()
        return start()
    }

    private fun start(): AppViewModel {
        initializeSmbCryptoSupport()
        driver = DatabaseDriverFactory().createDriver()
        val database = createDatabase(driver)
        val repository = StreamRepository(database, driver)
        ServiceLocator.appSettings = DesktopAppSettings()
        ServiceLocator.deviceIdentity = object : DeviceIdentity {
            override fun macAddress() = "02:00:00:00:00:01"
        }
        ServiceLocator.deviceAssignmentCrypto = DesktopDeviceAssignmentCrypto({ null }, {})
        ServiceLocator.platformServices = object : PlatformServices by DesktopPlatformServices() {
            override fun pickPlaylistFile(onPicked: (PickedPlaylistFile) -> Unit): Boolean {
                pickedFile?.let(onPicked)
                return true
            }
        }
        ServiceLocator.streamRepository = repository
        ServiceLocator.backendServices = BackendServices()
        ServiceLocator.mooreMetrics = MooreMetricsRepository()
        ServiceLocator.recordingRepository = RecordingRepository(
            database,
            { settings -> requireRecordingReady(settings) },
            { seconds, interactive -> ServiceLocator.entitlements.authorizeRecording(seconds, interactive) },
        )
        val scheduler = DesktopRecordingScheduler()
        ServiceLocator.recordingScheduler = scheduler
        ServiceLocator.recordingDirectoryPicker = scheduler
        scheduler.restore()
        vm = AppViewModel()
        return vm
    }

    private fun stop() {
        vm.viewModelScope.cancel()
        driver.close()
    }

    override fun close() {
        stop()
        server.stop(0)
        setEntitlements(appEntitlements)
        clearSettings()
        home.toFile().deleteRecursively()
    }

    /** Drops the app's settings, on disk too, so a later node of that name starts empty. */
    private fun clearSettings() {
        Preferences.userRoot().node(PREFERENCES_NODE).removeNode()
        Preferences.userRoot().flush()
    }

    private fun expand(text: String): String {
        val hour = System.currentTimeMillis() / HOUR * HOUR
        val format = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        return text.replace("@BASE@", base)
            .replace(Regex("@HOUR([+-]\\d+)@")) { format.format(hour + it.groupValues[1].toLong() * HOUR) }
    }

    private companion object {
        const val PREFERENCES_NODE = "com.dorbeza.player"
        const val HOUR = 3_600_000L

        /** The service's answer for a paid plan: every feature unlocked and unlimited. */
        val PAID: suspend (String, PremiumFeature?, Int) -> JSONObject? = { _, _, _ ->
            val features = JSONObject()
            PremiumFeature.entries.forEach {
                features.put(it.entitlementKey, JSONObject().put("type", "LOCKED").put("locked", false).put("unlimited", true))
            }
            JSONObject().put("tier", "paid").put("paid_tier", "test").put("enabled", true)
                .put("allowed", true).put("features", features)
        }

        val NOT_ANSWERED: suspend (String, PremiumFeature?, Int) -> JSONObject? = { _, _, _ ->
            throw IOException("entitlement service not answered")
        }

        /** ServiceLocator.entitlements is created once, on first read: its lazy holds [manager] from now on. */
        fun setEntitlements(manager: EntitlementManager) {
            val delegate = ServiceLocator::class.java.getDeclaredField("entitlements\$delegate")
                .apply { isAccessible = true }.get(null)
            delegate.javaClass.getDeclaredField("_value").apply { isAccessible = true }.set(delegate, manager)
        }
    }
}

/** Shows the app as Main's window does: DorbeZaApp in the theme of the view model's state. */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.showApp(vm: AppViewModel) = setContent {
    val uiState by vm.uiState.collectAsState()
    DorbeZaTheme(uiState.themeMode) {
        DorbeZaApp(vm)
    }
}

/** Releases Escape as Main's window passes it on: to the desktop back dispatcher. */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.pressEscape() {
    runOnIdle { if (shouldDispatchDesktopBack(Key.Escape, KeyEventType.KeyUp)) DesktopBackDispatcher.onBackPressed() }
    waitForIdle()
}

/** Waits until [text] (or a text containing it) is shown. */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.awaitText(text: String, timeoutMillis: Long = 30_000) =
    waitUntil(timeoutMillis = timeoutMillis) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/**
 * Starts or stops Debian's samba and nfs-ganesha sharing DIR/share as the SMB share and NFS export
 * "share" (user root, password secret), with the commander's shares script, as its tests do.
 */
internal fun shares(command: String, dir: File) =
    assertEquals(0, ProcessBuilder("bash", "../003_antcommander/src/test/shares/shares.sh", command, "$dir").inheritIO().start().waitFor())
