package com.dorbeza.player.data.entitlements

import com.dorbeza.player.util.AppSettings

/**
 * The web portal sign-in stored in settings: [token] is sent as the bearer token, [subject] names
 * the signed-in account.
 */
data class WebPortalToken(val token: String, val subject: String)

class WebPortalTokenRepository(private val settings: AppSettings) {
    /**
     * Null when no sign-in is stored or the stored token has expired; a failure to read settings
     * is returned as a failed result.
     */
    fun getValidAccessToken(): Result<WebPortalToken?> = runCatching {
        val token = settings.getString(KEY_ACCESS_TOKEN, null)?.takeIf { it.isNotBlank() }
        val subject = settings.getString(KEY_SUBJECT, null)?.takeIf { it.isNotBlank() }
        val expiresAt = settings.getLong(KEY_EXPIRES_AT, 0L)
        if (token == null || subject == null || expiresAt <= System.currentTimeMillis()) null
        else WebPortalToken(token, subject)
    }

    companion object {
        const val KEY_ACCESS_TOKEN = "web_portal_access_token"
        const val KEY_SUBJECT = "web_portal_subject"
        const val KEY_EXPIRES_AT = "web_portal_token_expires_at"
    }
}
