package com.dorbeza.player.util

import java.io.File

interface PlatformServices {
    val cacheDir: File

    /** Stable device type label. */
    fun deviceType(): String = "Desktop"

    /** Base platform label for the portal. */
    fun portalPlatform(): String

    /** Feedback platform with a `_tv` or `_mobile` device suffix. */
    fun feedbackPlatform(): String = when {
        // The TV check runs first, so a device reporting both TV and mobile gets the `_tv` suffix.
        // For example, a portal label of "web" becomes "web_tv".
        isTelevisionDevice() -> "${portalPlatform()}_tv"
        isMobileDevice() -> "${portalPlatform()}_mobile"
        else -> portalPlatform()
    }

    /** Server-side trial feedback endpoint. */
    fun trialFeedbackEndpoint(): String = "https://api.example/api/trial-feedback"

    fun isTelevisionDevice(): Boolean
    /**
     * Defaults to false, so platforms that don't override it get the bare portal label in feedback
     * unless they report TV.
     */
    fun isMobileDevice(): Boolean = false

    fun exitApp()
    /**
     * The default openAppStore sends only webUrl through here; packageName and fallbackUrl are
     * unused unless a platform overrides it.
     */
    fun openUrl(url: String)

    /** Play in-app update hint, or null when none. */
    fun checkPlayUpdate(onResult: (Int?) -> Unit) = onResult(null)

    /** Local diagnostics summary, or null when none. */
    fun localDiagnosticsSummary(): String? = null

    /** Open a store listing. The default opens [webUrl]. */
    fun openAppStore(packageName: String, webUrl: String, fallbackUrl: String) = openUrl(webUrl)

    /** Opens stream in an external player app. Returns false if no compatible app is available. */
    fun openExternalPlayer(url: String, title: String): Boolean = false

    /** Pick a local playlist file. Returns false when the platform doesn't support it. */
    fun pickPlaylistFile(onPicked: (PickedPlaylistFile) -> Unit): Boolean = false

    /**
     * Open the platform folder picker and pass the picked folder URL to onPicked.
     * Returns false when the platform doesn't support a folder picker.
     *
     * onPicked is null when the user cancelled.
     */
    fun pickLocalMediaFolder(onPicked: (String?) -> Unit): Boolean = false

    /**
     * Photo Frame mode support.
     *
     * [active] turns the mode on or off; [keepAwake] is whether the screen should
     * stay on while [active] is true.
     *
     * Default no-op so platforms without a use for this flag skip it cleanly.
     */
    fun setPhotoFrameMode(active: Boolean, keepAwake: Boolean = true) {}

    /** Check if the device is connected to a local network (defaults to true). */
    fun isOnLocalNetwork(): Boolean = true

    fun enterPictureInPicture()
    fun requestAppReview()
}
