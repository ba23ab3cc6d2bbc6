/*
 * Holds one immutable snapshot of UI state, covering playlist and group selection, search,
 * playback, settings, trial and activation. Being a data class, it gets structural equality and
 * copy, so each update builds a new instance with changed fields.
 */
package com.dorbeza.player.viewmodel

import com.dorbeza.player.ui.theme.ThemeMode

/**
 * Every field has a default, so AppUiState() is a complete starting state: nothing selected, group
 * "All", both trial counts 10, not activated while canUseApp is true, and the LIVE section.
 */
data class AppUiState(
    val selectedPlaylistId: Long? = null,
    val selectedPlaylistGroups: Set<String> = emptySet(),
    val selectedGroup: String = "All",
    val query: String = "",
    val loading: Boolean = false,
    val loadingMessage: String? = null,
    val message: String? = null,
    val themeMode: ThemeMode = ThemeMode.SYSTEM,
    val autoPlayLast: Boolean = false,
    val hardwareDecoding: Boolean = true,
    val userAgent: String = "IPTVSmartersPro",
    val externalPlayerForVod: Boolean = false,
    val currentPlayerItem: PlayerItem? = null,
    val deviceMacAddress: String = "",
    val selectedChannelId: Long? = null,
    val miniPlayerChannelId: Long? = null,
    val stopRequestToken: Int = 0,
    val trialDaysRemaining: Int = 10,
    val trialPolicyDays: Int = 10,
    val trialStartedAt: Long = 0L,
    val appEnabled: Boolean = true,
    val appActivated: Boolean = false,
    val activatedAt: Long = 0L,
    val portalOnline: Boolean = false,
    val activationMessage: String? = null,
    val canUseApp: Boolean = true,
    val contentSection: ContentSection = ContentSection.LIVE,
    val isInPictureInPictureMode: Boolean = false,
    val portalPlaylistLoading: Boolean = false,
    val portalPlaylistNavigatePending: Boolean = false,
)
