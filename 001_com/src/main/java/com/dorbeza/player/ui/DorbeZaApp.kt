package com.dorbeza.player.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.dorbeza.player.ui.components.TrialSessionDialog
import com.dorbeza.player.ui.settings.SettingsScreen
import com.dorbeza.player.viewmodel.AppViewModel

/**
 * The app's root: shows the current [Screen], starting on Home, and the trial-session prompt the
 * entitlement manager waits on. Only the screens present in the sources are drawn; Home,
 * Channels, Local media and the multiscreen screens show an empty surface until they are added.
 */
@Composable
fun DorbeZaApp(vm: AppViewModel) {
    var screen by remember { mutableStateOf(Screen.Home) }
    Surface(modifier = Modifier.fillMaxSize()) {
        when (screen) {
            Screen.Settings -> SettingsScreen(
                viewModel = vm,
                onBack = { screen = Screen.Home },
                onPreviewUpdate = {},
            )
            Screen.Home, Screen.Channels, Screen.LocalMedia,
            Screen.MultiscreenLayoutPicker, Screen.MultiscreenPlayer -> Unit
        }
    }
    TrialSessionDialog()
}
