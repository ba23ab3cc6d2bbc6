package com.dorbeza.player.data.portal

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The rules the release notice rests on: reading the release listing and ordering versions. */
class ReleaseRulesTest {
    @Test
    fun versionsCompareByNumberAndMalformedRankBelow() {
        assertTrue(compareReleaseVersions("1.10.0", "1.9.9") > 0)
        assertTrue(compareReleaseVersions("1.9.6", "1.9.7") < 0)
        assertEquals(0, compareReleaseVersions("1.9.6", "1.9.6"))
        assertTrue(compareReleaseVersions("1.9", "1.0.0") < 0)
        assertTrue(compareReleaseVersions("1.0.0", "2.0.beta") > 0)
    }

    @Test
    fun listingGivesHighestReleaseAndItsOneBuild() {
        val listing = """
            <a href="DorbeZa-v1.9.7-release.apk">x</a> <a href='/releases/DorbeZa-v1.10.0-release.apk'>y</a>
            <a href="DorbeZa-v1.11.0-notes.apk">not a release</a>
            <a href="DorbeZa-v1.10.0-build-240.json"></a> <a href="DorbeZa-v1.10.0-build-240.json"></a>
            <a href="DorbeZa-v1.9.7-build-231.json"></a> <a href="DorbeZa-v1.9.7-build-232.json"></a>
        """
        assertEquals("1.10.0", latestWebsiteApkVersion(listing))
        assertEquals(240, websiteBuildCode(listing, "1.10.0"))
        // Two builds named for one version leave the build unknown.
        assertNull(websiteBuildCode(listing, "1.9.7"))
        assertNull(latestWebsiteApkVersion("<html></html>"))
    }
}
