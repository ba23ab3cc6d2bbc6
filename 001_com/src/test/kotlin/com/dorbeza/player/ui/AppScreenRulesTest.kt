/*
 * Checks rules the screens rely on, without drawing any screen. shouldDispatchDesktopBack and
 * DesktopBackDispatcher decide which handler receives a back press. MidTrialFeedbackController
 * schedules the survey, driven here by a clock and a transport the test controls. PlayerHarness
 * runs the view model's import-failure and parental-lock paths. activatePanel switches sound
 * between proxy players. Each PlayerHarness is closed by use when its test ends.
 */
package com.dorbeza.player.ui

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import com.dorbeza.player.data.feedback.FeedbackSurveyContext
import com.dorbeza.player.data.feedback.MidTrialFeedbackAnswers
import com.dorbeza.player.data.feedback.MidTrialFeedbackController
import com.dorbeza.player.data.feedback.MidTrialFeedbackTransport
import com.dorbeza.player.data.model.ChannelContentType
import com.dorbeza.player.shouldDispatchDesktopBack
import com.dorbeza.player.ui.multiscreen.activatePanel
import com.dorbeza.player.ui.player.DorbeZaPlayer
import com.dorbeza.player.util.DesktopBackDispatcher
import com.dorbeza.player.util.DesktopPlatformServices
import com.dorbeza.player.util.DeviceIdentity
import com.dorbeza.player.viewmodel.MemorySettings
import java.io.IOException
import java.lang.reflect.Proxy
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Rules the app's screens rest on: the back key, the mid-trial survey, import failures, relocking,
 * the sound of the active multiscreen panel.
 */
class AppScreenRulesTest {
    @Test
    fun backGoesToTheLastEnabledHandlerOnEscapeReleaseOnly() {
        // Only Escape on key release sends back. Key down and other keys are ignored, so one press
        // fires once.
        assertFalse(shouldDispatchDesktopBack(Key.Escape, KeyEventType.KeyDown))
        assertFalse(shouldDispatchDesktopBack(Key.Backspace, KeyEventType.KeyUp))
        assertTrue(shouldDispatchDesktopBack(Key.Escape, KeyEventType.KeyUp))

        val calls = mutableListOf<String>()
        var dialogOpen = true
        // The screen handler is always enabled. The dialog's handler reads dialogOpen on each
        // press.
        val screen = DesktopBackDispatcher.BackCallback({ true }, { calls += "screen" })
        val dialog = DesktopBackDispatcher.BackCallback({ dialogOpen }, { calls += "dialog" })
        DesktopBackDispatcher.register(screen)
        DesktopBackDispatcher.register(dialog)
        try {
            // The last registered handler that is enabled takes the press: the dialog first, then
            // the screen once the dialog is closed.
            assertTrue(DesktopBackDispatcher.onBackPressed())
            dialogOpen = false
            assertTrue(DesktopBackDispatcher.onBackPressed())
            assertEquals(listOf("dialog", "screen"), calls)
        } finally {
            // DesktopBackDispatcher is global, so the handlers are removed in finally, even when
            // an assert fails, and other tests start with no handlers.
            DesktopBackDispatcher.unregister(dialog)
            DesktopBackDispatcher.unregister(screen)
        }
        // With no handlers registered, onBackPressed returns false.
        assertFalse(DesktopBackDispatcher.onBackPressed())
    }

    @Test
    fun surveyShowsFromTrialDayFiveOrActivationDayThirtyUntilAnsweredOrDeclined() = runBlocking {
        // now is the clock passed as the last constructor argument. reachable decides whether the
        // fake transport throws or succeeds.
        var now = START
        var reachable = false
        val settings = MemorySettings()
        val controller = MidTrialFeedbackController(
            settings,
            object : DeviceIdentity { override fun macAddress() = "02:00:00:00:00:01" },
            DesktopPlatformServices(),
            object : MidTrialFeedbackTransport {
                override suspend fun submit(payload: com.dorbeza.player.data.feedback.MidTrialFeedbackPayload) {
                    if (!reachable) throw IOException("offline")
                }
            },
            { now },
        )
        // The trial survey is due from day five, so day four is too early. With the first flag
        // false it is not shown even on day nine.
        assertFalse(controller.shouldShow(true, START, now = START + 4 * DAY))
        assertFalse(controller.shouldShow(false, START, now = START + 9 * DAY))
        assertTrue(controller.shouldShow(true, START, now = START + 5 * DAY))
        // Once activated, the count runs from activatedAt and needs thirty full days, so day 29 is
        // not enough.
        assertFalse(controller.shouldShow(true, START, isActivated = true, activatedAt = START, now = START + 29 * DAY))
        assertTrue(controller.shouldShow(true, START, isActivated = true, activatedAt = START, now = START + 30 * DAY))

        // Postponed once, it comes back a day later; a second postponement declines it.
        now = START + 5 * DAY
        // The postponement is taken from the controller's clock, which is now day five.
        controller.remindLater()
        // The survey is due again exactly one day later. One millisecond less is still too early.
        assertFalse(controller.shouldShow(true, START, now = now + DAY - 1))
        assertTrue(controller.shouldShow(true, START, now = now + DAY))
        // The survey that comes back is flagged as a reminder.
        assertTrue(controller.isReminder(FeedbackSurveyContext.TRIAL))
        controller.remindLater()
        // After the second remindLater the survey stays hidden, even two days on.
        assertFalse(controller.shouldShow(true, START, now = now + 2 * DAY))

        // An unsent answer leaves the activated survey due; a sent one ends it.
        val answers = MidTrialFeedbackAnswers("Very easy & intuitive", emptySet(), emptySet(), "", "")
        // While the transport is unreachable, submit passes on its IOException and the activated
        // survey stays due.
        assertThrows(IOException::class.java) { runBlocking { controller.submit(FeedbackSurveyContext.ACTIVATED, START, answers) } }
        assertTrue(controller.shouldShow(true, START, isActivated = true, activatedAt = START, now = START + 30 * DAY))
        reachable = true
        // Once the transport succeeds, the answered survey is no longer shown.
        controller.submit(FeedbackSurveyContext.ACTIVATED, START, answers)
        assertFalse(controller.shouldShow(true, START, isActivated = true, activatedAt = START, now = START + 30 * DAY))
    }

    @Test
    fun aFailedImportShowsItsErrorAndDropsTheProgress() = PlayerHarness().use { h ->
        h.vm.addPlaylistUrl("Missing", h.url("missing.m3u"))
        // Waits up to 30 seconds for a state that has finished loading and carries a message.
        val state = runBlocking { withTimeout(30_000) { h.vm.uiState.first { !it.loading && it.message != null } } }
        assertEquals("Playlist download returned no content (HTTP 404)", state.message)
        // The import progress is cleared to null, and no playlist is stored.
        assertNull(h.vm.playlistImportProgress.value)
        assertTrue(runBlocking { h.vm.repository.observePlaylists().first() }.isEmpty())
    }

    @Test
    fun lockingAGroupStopsItsPlayback() = PlayerHarness().use { h ->
        val id = runBlocking { h.vm.repository.addPlaylistFromUrl("Local", h.url("playlist.m3u")) }
        val sport = runBlocking { h.vm.repository.observeChannels(id, ChannelContentType.LIVE).first() }.first { it.groupTitle == "Sport" }
        h.vm.play(sport)
        assertEquals("Sport Live", h.vm.uiState.value.currentPlayerItem?.name)
        // The stop token is read before the lock so that the test can check it goes up by exactly
        // one.
        val token = h.vm.uiState.value.stopRequestToken
        // Locking the Sport group returns null here. It also clears the playing item and advances
        // the stop token.
        runBlocking { assertNull(h.vm.manageParentalAccess("2468", setOf("Sport"))) }
        assertNull(h.vm.uiState.value.currentPlayerItem)
        assertEquals(token + 1, h.vm.uiState.value.stopRequestToken)
    }

    @Test
    fun onlyTheActivatedMultiscreenPanelHasSound() {
        val audio = mutableMapOf<Int, Boolean>()
        // Each of the three proxies implements DorbeZaPlayer. It records setAudioEnabled by panel
        // index and answers null to every other call.
        val players = ArrayList((0..2).map { panel ->
            Proxy.newProxyInstance(javaClass.classLoader, arrayOf(DorbeZaPlayer::class.java)) { _, method, args ->
                if (method.name == "setAudioEnabled") audio[panel] = args[0] as Boolean
                null
            } as DorbeZaPlayer
        })
        val active = mutableIntStateOf(0)
        // Activating panel 2 sets the active index to 2, turns its audio on and turns panels 0 and
        // 1 off.
        activatePanel(players, active, 2)
        assertEquals(2, active.intValue)
        assertEquals(mapOf(0 to false, 1 to false, 2 to true), audio)
        // Switching to panel 0 turns its audio on and turns panel 2 off again.
        activatePanel(players, active, 0)
        assertEquals(mapOf(0 to true, 1 to false, 2 to false), audio)
    }

    private companion object {
        /**
         * One day in milliseconds. START is a fixed epoch instant in milliseconds from which the
         * survey days are counted.
         */
        const val DAY = 86_400_000L
        const val START = 1_700_000_000_000L
    }
}
