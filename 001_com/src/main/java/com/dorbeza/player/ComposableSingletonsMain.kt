/*
 * Builds the desktop app's root window content. On first composition it sets up SMB crypto
 * support, opens the database, builds the repositories and backend services, and registers them in
 * ServiceLocator. It then restores the recording scheduler and creates AppViewModel, the last step
 * in that block. The window is themed from the view model's collected UI state. It sends Escape
 * releases to the back dispatcher and exits the application on close.
 */
package com.dorbeza.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import com.dorbeza.player.data.database.DatabaseDriverFactory
import com.dorbeza.player.data.portal.DesktopDeviceAssignmentCrypto
import com.dorbeza.player.data.portal.DesktopDeviceIdentity
import com.dorbeza.player.data.recording.requireRecordingReady
import com.dorbeza.player.ui.DorbeZaApp
import com.dorbeza.player.ui.theme.DorbeZaTheme
import com.dorbeza.player.viewmodel.AppViewModel

internal object ComposableSingletonsMain {
    @JvmField
    val appContent: @Composable ApplicationScope.() -> Unit = {
        // Builds the desktop service graph once and keeps the resulting view model.
        val vm = androidx.compose.runtime.remember {
            // The app's SMB crypto provider goes in before local media or the NAS opens a share.
            com.dorbeza.player.data.recording.initializeSmbCryptoSupport()
            // The same driver instance is passed to both createDatabase and StreamRepository, so
            // the repository and the database share one connection source.
            val driver = DatabaseDriverFactory().createDriver()
            val database = com.dorbeza.player.data.database.createDatabase(driver)
            val repository = com.dorbeza.player.data.repository.StreamRepository(database, driver)
            val backend = com.dorbeza.player.data.backend.BackendServices()
            com.dorbeza.player.util.ServiceLocator.appSettings = com.dorbeza.player.util.DesktopAppSettings()
            com.dorbeza.player.util.ServiceLocator.deviceIdentity = DesktopDeviceIdentity()
            com.dorbeza.player.util.ServiceLocator.deviceAssignmentCrypto = DesktopDeviceAssignmentCrypto()
            com.dorbeza.player.util.ServiceLocator.platformServices = com.dorbeza.player.util.DesktopPlatformServices()
            com.dorbeza.player.util.ServiceLocator.streamRepository = repository
            com.dorbeza.player.util.ServiceLocator.backendServices = backend
            com.dorbeza.player.util.ServiceLocator.mooreMetrics = com.dorbeza.player.data.recommendations.MooreMetricsRepository()
            // The authorization lambda looks up ServiceLocator.entitlements on every call rather
            // than capturing it now, so it uses whatever entitlements object is registered when a
            // recording is authorized.
            com.dorbeza.player.util.ServiceLocator.recordingRepository = com.dorbeza.player.data.recording.RecordingRepository(
                database,
                { settings -> requireRecordingReady(settings) },
                { seconds, interactive -> com.dorbeza.player.util.ServiceLocator.entitlements.authorizeRecording(seconds, interactive) },
            )
            // One scheduler object is registered both as the recording scheduler and as the
            // recording directory picker.
            val desktopRecordingScheduler = com.dorbeza.player.data.recording.DesktopRecordingScheduler()
            com.dorbeza.player.util.ServiceLocator.recordingScheduler = desktopRecordingScheduler
            com.dorbeza.player.util.ServiceLocator.recordingDirectoryPicker = desktopRecordingScheduler
            // restore runs only after the scheduler and the recording repository are registered in
            // ServiceLocator.
            desktopRecordingScheduler.restore()
            AppViewModel()
        }
        val uiState by vm.uiState.collectAsState()
        val onCloseRequest = androidx.compose.runtime.remember(this) { this::exitApplication }
        val onPreviewKeyEvent = androidx.compose.runtime.remember { { event: KeyEvent ->
            if (shouldDispatchDesktopBack(event.key, event.type)) {
                com.dorbeza.player.util.DesktopBackDispatcher.onBackPressed()
            } else {
                false
            }
        } }
        Window(
            onCloseRequest = onCloseRequest, 
            title = "DorbeZa",
            onPreviewKeyEvent = onPreviewKeyEvent
        ) {
            // Reading themeMode from the collected state recomposes the theme whenever the view
            // model emits a new mode.
            DorbeZaTheme(uiState.themeMode) {
                DorbeZaApp(vm)
            }
        }
    }

}
