/*
 * Exposes compareReleaseVersions as a two-argument function object, for callers that take a
 * comparator-style function.
 */
package com.dorbeza.player.viewmodel

import com.dorbeza.player.data.portal.compareReleaseVersions

internal object AppViewModelCheckReleaseNoticeVersion : Function2<String, String, kotlin.Int> {
    override operator fun invoke(left: String, right: String): Int {
        return compareReleaseVersions(left, right)
    }
}
