package com.dorbeza.player.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.IntOffset
import com.dorbeza.player.data.feedback.FeedbackSurveyContext
import com.dorbeza.player.data.feedback.MidTrialFeedbackController
import com.dorbeza.player.data.model.ChannelContentType
import com.dorbeza.player.data.repository.ChannelFavouriteRow
import com.dorbeza.player.ui.components.TrialSessionDialog
import com.dorbeza.player.ui.feedback.MidTrialFeedbackDialog
import com.dorbeza.player.ui.home.HomeScreen
import com.dorbeza.player.ui.multiscreen.MultiScreenLayout
import com.dorbeza.player.ui.multiscreen.MultiscreenLayoutPicker
import com.dorbeza.player.ui.multiscreen.MultiscreenPlayer
import com.dorbeza.player.ui.localmedia.LocalMediaScreen
import com.dorbeza.player.ui.player.PlayerScreen
import com.dorbeza.player.ui.player.VideoPlayerView
import com.dorbeza.player.ui.player.rememberDorbeZaPlayer
import com.dorbeza.player.ui.components.PlanAccessDialog
import com.dorbeza.player.ui.playlist.ChannelListScreen
import com.dorbeza.player.ui.recording.RecordingsScreen
import com.dorbeza.player.ui.settings.SettingsScreen
import com.dorbeza.player.util.BackHandler
import com.dorbeza.player.util.ServiceLocator
import com.dorbeza.player.viewmodel.AppViewModel
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The app's root: shows the current [Screen], starting on Home behind the splash intro, and the
 * player over it while the view model has a current item. Escape (the desktop back key) goes back
 * one screen. The trial-session prompt, the mid-trial survey and a release notice show when they
 * are due. Local media opens once the Photo Frame session begins (see [unlockPhotoFrame]). The
 * live channel playing in the channel list's preview is drawn over its preview area.
 */
@Composable
fun DorbeZaApp(vm: AppViewModel) {
    val screen = remember { mutableStateOf(Screen.Home) }
    val scope = rememberCoroutineScope()
    val uiState by vm.uiState.collectAsState()
    val playChannel = remember(vm) { PlayChannelRef(vm) }
    val previewGuideChannel = remember(vm) { PreviewGuideChannelRef(vm) }
    val savePlaybackProgress = remember(vm) { SavePlaybackProgressRef(vm) }
    val startPlaybackOver = remember(vm) { StartPlaybackOverRef(vm) }
    val playNextSeriesEpisode = remember(vm) { PlayNextSeriesEpisodeRef(vm) }
    val item = uiState.currentPlayerItem
    val miniPlayerChannel by vm.miniPlayerChannel.collectAsState()
    val playerPreviewBounds = remember { mutableStateOf(Rect.Zero) }
    val lastKnownPreviewBounds = remember { mutableStateOf(Rect.Zero) }
    val previewSuppressed = remember { mutableStateOf(false) }
    syncPreviewBounds(playerPreviewBounds, lastKnownPreviewBounds)
    val multiscreenLayout = remember { mutableStateOf(MultiScreenLayout.TWO_SIDE_BY_SIDE) }
    // A live channel goes back to the list with its preview running; other items just close.
    val closePlayer = {
        if (item?.contentType == ChannelContentType.LIVE) vm.closeLivePlayerKeepingChannel(item.id) else vm.closePlayer()
    }
    // Leaving the channel list stops its preview as well.
    val leaveChannels = {
        vm.leavePlaybackScreen()
        screen.value = Screen.Home
    }
    // Settings handles back itself; from the other screens back leads Home.
    BackHandler(enabled = item != null || screen.value !in setOf(Screen.Home, Screen.Settings)) {
        when {
            item != null -> closePlayer()
            screen.value == Screen.Channels -> leaveChannels()
            else -> screen.value = Screen.Home
        }
    }
    // A playlist uploaded for this device opens in the channel list once the portal delivered it.
    LaunchedEffect(uiState.portalPlaylistNavigatePending) {
        if (uiState.portalPlaylistNavigatePending) {
            vm.clearPortalPlaylistNavigation()
            screen.value = Screen.Channels
        }
    }
    // The entitlement manager's notices (sessions used, no connection) show as the app's message.
    LaunchedEffect(Unit) { ServiceLocator.entitlements.notices.collect(vm::showMessage) }
    Surface(modifier = Modifier.fillMaxSize()) {
        if (item != null) {
            PlayerScreen(
                vm,
                item,
                onSaveProgress = savePlaybackProgress,
                onStartOver = startPlaybackOver,
                onPlayNextEpisode = playNextSeriesEpisode,
                onBack = closePlayer,
            )
        } else when (screen.value) {
            Screen.Home -> HomeScreen(
                vm,
                onOpenChannels = { screen.value = Screen.Channels },
                onOpenSettings = { screen.value = Screen.Settings },
                onOpenLocalMedia = { scope.launch { unlockPhotoFrame(ServiceLocator.entitlements, screen) } },
            )
            Screen.Channels -> ChannelListScreen(
                vm,
                onPlay = playChannel,
                onPreviewGuideChannel = previewGuideChannel,
                onBack = leaveChannels,
                onPreviewBoundsChanged = { playerPreviewBounds.value = it },
                onPreviewSuppressedChanged = { previewSuppressed.value = it },
                onOpenMultiscreen = { scope.launch { openMultiscreenLayoutPicker(ServiceLocator.entitlements, screen) } },
                onOpenRecordings = { screen.value = Screen.Recordings },
            )
            Screen.Settings -> SettingsScreen(
                viewModel = vm,
                onBack = { screen.value = Screen.Home },
                onPreviewUpdate = {},
            )
            Screen.MultiscreenLayoutPicker -> MultiscreenLayoutPicker(
                onPick = { scope.launch { startMultiscreenSession(ServiceLocator.entitlements, it, multiscreenLayout, screen) } },
                onBack = { screen.value = Screen.Channels },
            )
            Screen.MultiscreenPlayer -> MultiscreenPlayer(vm, multiscreenLayout.value, onBack = { screen.value = Screen.Channels })
            Screen.Recordings -> RecordingsScreen(vm, onBack = { screen.value = Screen.Channels })
            Screen.LocalMedia -> LocalMediaScreen(vm, onBack = { screen.value = Screen.Home })
        }
    }
    // The preview plays only under the channel list; the full player takes over its stream.
    val previewChannel = miniPlayerChannel
    if (previewChannel != null && item == null && screen.value == Screen.Channels && !previewSuppressed.value) {
        MiniPlayer(vm, previewChannel, lastKnownPreviewBounds.value)
    }
    TrialSessionDialog()
    // A locked feature's prompt: the plan and its allowances.
    if (ServiceLocator.entitlements.upsell.collectAsState().value != null) PlanAccessDialog(onDismiss = { ServiceLocator.entitlements.upsell.value = null })
    MidTrialFeedback(vm)
    ReleaseNotice(vm)
    SplashIntro()
}

/** The notice of a newer release the view model found; OK marks it shown, not to announce again. */
@Composable
private fun ReleaseNotice(vm: AppViewModel) {
    val notice = vm.releaseNotice.collectAsState().value ?: return
    AlertDialog(
        onDismissRequest = vm::dismissReleaseNotice,
        confirmButton = { TextButton(onClick = { vm.markReleaseNotified(notice); vm.dismissReleaseNotice() }) { Text("OK") } },
        title = { Text("DorbeZa ${notice.version ?: notice.playCode} is available") },
    )
}

/**
 * The mini player: [channel]'s video at [bounds] (window pixels). A stop request from the view
 * model stops it until another channel plays.
 */
@Composable
private fun MiniPlayer(vm: AppViewModel, channel: ChannelFavouriteRow, bounds: Rect) {
    val uiState by vm.uiState.collectAsState()
    val player = rememberDorbeZaPlayer(uiState.hardwareDecoding)
    val stopToken = remember(player) { uiState.stopRequestToken }
    LaunchedEffect(player, channel.streamUrl) { player.setMediaItem(channel.streamUrl, uiState.userAgent) }
    LaunchedEffect(uiState.stopRequestToken) { if (uiState.stopRequestToken != stopToken) player.stop() }
    val size = with(LocalDensity.current) { DpSize(bounds.width.toDp(), bounds.height.toDp()) }
    VideoPlayerView(player, Modifier.offset { IntOffset(bounds.left.roundToInt(), bounds.top.roundToInt()) }.size(size), cropToFill = true)
}

/** The splash intro over the first moment of the app, fading out as it leaves. */
@Composable
private fun SplashIntro() {
    var shown by remember { mutableStateOf(true) }
    var leaving by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        delay(1_200)
        leaving = true
        delay(400)
        shown = false
    }
    if (shown) Box(Modifier.fillMaxSize()) { AppSplashIntro(leaving, Modifier.fillMaxSize()) }
}

/**
 * The mid-trial survey, offered once the trial (or activation) is old enough and not yet
 * answered, postponed or declined; see [MidTrialFeedbackController.shouldShow].
 */
@Composable
private fun MidTrialFeedback(vm: AppViewModel) {
    val uiState by vm.uiState.collectAsState()
    val controller = remember {
        MidTrialFeedbackController(ServiceLocator.appSettings, ServiceLocator.deviceIdentity, ServiceLocator.platformServices)
    }
    var surveyContext by remember { mutableStateOf<FeedbackSurveyContext?>(null) }
    var submitting by remember { mutableStateOf(false) }
    var submitted by remember { mutableStateOf(false) }
    var submissionError by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    LaunchedEffect(uiState.canUseApp, uiState.appActivated, uiState.trialStartedAt, uiState.activatedAt) {
        val activeTrial = uiState.canUseApp && !uiState.appActivated
        if (surveyContext == null && controller.shouldShow(activeTrial, uiState.trialStartedAt, uiState.appActivated, uiState.activatedAt)) {
            surveyContext = if (uiState.appActivated) FeedbackSurveyContext.ACTIVATED else FeedbackSurveyContext.TRIAL
        }
    }
    val context = surveyContext ?: return
    MidTrialFeedbackDialog(
        surveyContext = context,
        isReminder = controller.isReminder(context),
        submitting = submitting,
        submitted = submitted,
        submissionError = submissionError,
        onSubmit = { answers ->
            submitting = true
            submissionError = null
            scope.launch {
                runCatching { controller.submit(context, if (context == FeedbackSurveyContext.ACTIVATED) uiState.activatedAt else uiState.trialStartedAt, answers) }
                    .onSuccess {
                        submitted = true
                        // The dialog keeps no buttons after success, so it is closed here.
                        delay(2_000)
                        surveyContext = null
                    }
                    .onFailure { submissionError = "Could not send your answers. Check the connection and try again." }
                submitting = false
            }
        },
        onRemindLater = {
            controller.remindLater(context)
            surveyContext = null
        },
        onDismiss = {
            controller.dismiss(context)
            surveyContext = null
        },
    )
}
