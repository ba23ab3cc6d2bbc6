/*
 * Checks the rules behind the portal status and the release notice. PortalClient.heartbeat calls a
 * local HTTP server that answers a fixed body, and that JSON is mapped to PortalStatus.
 * compareReleaseVersions orders version strings. latestWebsiteApkVersion and websiteBuildCode read
 * an HTML listing. Before each call the heartbeat helper sets ServiceLocator's services, points
 * the client at the server through the dorbeza.portalBaseUrl system property, and clears that
 * property afterwards.
 */
package com.dorbeza.player.data.portal

import com.dorbeza.player.util.DesktopPlatformServices
import com.dorbeza.player.util.ServiceLocator
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * The rules the portal status and the release notice rest on: the heartbeat answer's fields as
 * PortalClient reads them, reading the release listing and ordering versions.
 */
class PortalRulesTest {
    @Test
    fun heartbeatAnswerMapsToPortalStatus() {
        // Both ServiceLocator services are set before the client is built. The crypto gets one
        // lambda that returns null and one that does nothing.
        ServiceLocator.platformServices = DesktopPlatformServices()
        ServiceLocator.deviceAssignmentCrypto = DesktopDeviceAssignmentCrypto({ null }, {})
        fun heartbeat(answer: String): PortalStatus? {
            // Port 0 lets the system pick a free port on the loopback address. Each heartbeat call
            // starts and stops its own server.
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            // Every path gets the same body with status 200.
            server.createContext("/") { exchange ->
                val bytes = answer.toByteArray()
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            server.start()
            System.setProperty("dorbeza.portalBaseUrl", "http://${server.address.hostString}:${server.address.port}/portal")
            try {
                return PortalClient().heartbeat("02:00:00:00:00:01", null, "1.9.6", "2026-01-01T00:00:00Z", 3)
            } finally {
                // Stopping the server and clearing the property run even when heartbeat throws, so
                // later calls do not reach a dead address.
                server.stop(0)
                System.clearProperty("dorbeza.portalBaseUrl")
            }
        }

        val plain = heartbeat("""{"ok":true,"online":true,"latest_version":"1.9.9","message":"Hello"}""")!!
        // Missing fields: enabled, not activated, no trial days; a listed version without an update flag is no release.
        assertTrue(plain.ok && plain.enabled && plain.online)
        assertFalse(plain.activated)
        assertNull(plain.trialDaysRemaining)
        assertNull(plain.websiteReleaseVersion)
        assertEquals("Hello", plain.message)

        val update = heartbeat(
            """{"ok":true,"enabled":false,"trial_days_remaining":-2,"trial_policy_days":0,"latest_version":"1.9.9",
               "latest_version_code":240,"update_available":true,"message":"Update","update_message":"Update"}""",
        )!!
        assertFalse(update.enabled)
        // A remaining trial of -2 days is clamped to 0, and a trial policy of 0 days reads as
        // null.
        assertEquals(0, update.trialDaysRemaining)
        assertNull(update.trialPolicyDays)
        // With update_available true, latest_version and latest_version_code become the website
        // release version and code.
        assertEquals("1.9.9" to 240, update.websiteReleaseVersion to update.websiteReleaseCode)
        // The update's own message is not repeated as the customer message.
        assertNull(update.message)

        // A body that is not JSON gives null rather than an exception.
        assertNull(heartbeat("not json"))
    }

    @Test
    fun versionsCompareByNumberAndMalformedRankBelow() {
        // Parts compare as numbers, so 10 beats 9, even though "1.10.0" sorts before "1.9.9" as
        // text.
        assertTrue(compareReleaseVersions("1.10.0", "1.9.9") > 0)
        assertTrue(compareReleaseVersions("1.9.6", "1.9.7") < 0)
        assertEquals(0, compareReleaseVersions("1.9.6", "1.9.6"))
        // "1.9" ranks below "1.0.0" even though 9 > 0, so a two-part version is ranked as
        // malformed.
        assertTrue(compareReleaseVersions("1.9", "1.0.0") < 0)
        // A part that is not a number, such as "beta", also puts a version below a well-formed
        // one.
        assertTrue(compareReleaseVersions("1.0.0", "2.0.beta") > 0)
    }

    @Test
    fun listingGivesHighestReleaseAndItsOneBuild() {
        // Links in double quotes, single quotes and absolute paths all count. v1.11.0-notes.apk is
        // higher but is not a -release.apk name, so it is ignored.
        val listing = """
            <a href="DorbeZa-v1.9.7-release.apk">x</a> <a href='/releases/DorbeZa-v1.10.0-release.apk'>y</a>
            <a href="DorbeZa-v1.11.0-notes.apk">not a release</a>
            <a href="DorbeZa-v1.10.0-build-240.json"></a> <a href="DorbeZa-v1.10.0-build-240.json"></a>
            <a href="DorbeZa-v1.9.7-build-231.json"></a> <a href="DorbeZa-v1.9.7-build-232.json"></a>
        """
        assertEquals("1.10.0", latestWebsiteApkVersion(listing))
        // The build-240 link for 1.10.0 appears twice and still counts as one build. 1.9.7 has two
        // different builds, 231 and 232.
        assertEquals(240, websiteBuildCode(listing, "1.10.0"))
        // Two builds named for one version leave the build unknown.
        assertNull(websiteBuildCode(listing, "1.9.7"))
        // A page with no release links gives null.
        assertNull(latestWebsiteApkVersion("<html></html>"))
    }
}
