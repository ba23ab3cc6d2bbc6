package com.dorbeza.player.util

import java.io.File

/**
 * Platform-specific services interface.
 * Each platform provides its own implementation.
 */
interface PlatformServices {
    val cacheDir: File

    /** Device/platform identifier shown in diagnostics. */
    fun deviceType(): String = "Desktop"

    /** Portal platform identifier. */
    fun portalPlatform(): String

    /** Feedback platform label including device type, e.g. "<platform>_tv" or "<platform>_mobile". */
    fun feedbackPlatform(): String =
        when {
            // Television is checked first, so a device reporting both TV and mobile gets the "_tv"
            // suffix; with neither, the bare portal platform is returned.
            isTelevisionDevice() -> "${portalPlatform()}_tv"
            isMobileDevice() -> "${portalPlatform()}_mobile"
            else -> portalPlatform()
        }

    /**
     * Used on every platform unless an implementation overrides it.
     */
    fun trialFeedbackEndpoint(): String = "https://feedback-service.example/api/trial-feedback"

    fun isTelevisionDevice(): Boolean

    /**
     * Defaults to false, so feedbackPlatform adds "_mobile" only where this is overridden.
     */
    fun isMobileDevice(): Boolean = false

    fun openUrl(url: String)

    /**
     * The default ignores packageName and fallbackUrl and opens only the web URL.
     */
    fun openAppStore(packageName: String, webUrl: String, fallbackUrl: String) = openUrl(webUrl)

    /** Hand a playable stream URL to an installed external player. Returns true on success. */
    fun openExternalPlayer(url: String, title: String): Boolean = false

    /** Open the platform file picker filtered to playlist files. Calls [onPicked] on success. Returns true if picker opened. */
    fun pickPlaylistFile(onPicked: (PickedPlaylistFile) -> Unit): Boolean = false

    fun exitApp()

    /** Open the system folder picker. Calls [onPicked] with the chosen URI/path on success. Returns true if picker opened. */
    fun pickLocalMediaFolder(onPicked: (String) -> Unit): Boolean = false

    /**
     * Enable or disable photo-frame mode. No-op by default.
     */
    fun setPhotoFrameMode(active: Boolean, keepAwake: Boolean = true) {}

    /**
     * True when the device appears to be on the portal's local network.
     * Default true — no restriction.
     */
    fun isOnLocalNetwork(): Boolean = true

    fun enterPictureInPicture()

    /** Prompt user for an in-app store review. */
    fun requestAppReview()
}
