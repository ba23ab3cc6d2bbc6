package com.dorbeza.player.data.repository

import com.dorbeza.player.ui.home.PreviewTeaser

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

object SportsRepository {
    private const val ESPN_EPL_SCOREBOARD = "https://site.api.espn.com/apis/site/v2/sports/soccer/eng.1/scoreboard"

    /**
     * Runs on the IO dispatcher and never throws for network, HTTP or JSON errors. Any caught
     * exception yields an empty list, and at most six teasers are returned.
     */
    suspend fun fetchUpcomingMatches(): List<PreviewTeaser> = withContext(Dispatchers.IO) {
        try {
            val responseText = readUrl(URL(ESPN_EPL_SCOREBOARD))
            val json = JSONObject(responseText)
            val events = json.optJSONArray("events") ?: return@withContext emptyList()
            val teasers = mutableListOf<PreviewTeaser>()

            for (i in 0 until events.length()) {
                val event = events.getJSONObject(i)
                // Malformed events are skipped one by one, so a single bad entry does not empty
                // the whole list.
                val competitions = event.optJSONArray("competitions") ?: continue
                val firstComp = competitions.optJSONObject(0) ?: continue

                // "Upcoming" applies only when the status object is absent.
                val shortDescription = event.optJSONObject("status")?.optString("shortDetail") ?: "Upcoming"
                val competitors = firstComp.optJSONArray("competitors") ?: continue
                var team1 = "Home"
                var team2 = "Away"
                var image1 = ""
                var image2 = ""

                for (j in 0 until competitors.length()) {
                    val teamObj = competitors.getJSONObject(j)
                    val team = teamObj.optJSONObject("team")
                    // "Club" is used only when the team object is absent.
                    val shortDisplay = team?.optString("shortDisplayName")?.takeIf { it.isNotEmpty() } ?: team?.optString("displayName") ?: "Club"
                    val logoUrl = team?.optString("logo") ?: ""
                    
                    // Any competitor not marked "home" is treated as away. With more than one such
                    // entry, the last one overwrites the earlier ones.
                    if (teamObj.optString("homeAway") == "home") {
                        team1 = shortDisplay
                        image1 = logoUrl
                    } else {
                        team2 = shortDisplay
                        image2 = logoUrl
                    }
                }

                teasers.add(
                    PreviewTeaser(
                        id = "sport_${event.optString("id")}",
                        time = shortDescription,
                        title = "$team1 vs $team2",
                        team1 = team1,
                        team2 = team2,
                        team1ImageUrl = image1,
                        team2ImageUrl = image2,
                        accentColorHex = "#8B5CF6",
                        title1ColorHex = "#8B5CF6",
                        title2ColorHex = "#10B981"
                    )
                )
            }

            // Return top 6 matches
            teasers.take(6)
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun formatKickoff(dateString: String): String {
        return try {
            // Expects an ISO-8601 timestamp (yyyy-MM-ddTHH:mm...)
            if (dateString.length >= 16) {
                val time = dateString.substring(11, 16)
                val date = dateString.substring(5, 10).replace("-", "/")
                "$date - $time"
            } else "Upcoming"
        } catch (e: Exception) {
            "Upcoming"
        }
    }

    /**
     * Each timeout is 5 s. HttpURLConnection throws from inputStream on error statuses, which
     * sends the caller to its empty-list path. disconnect runs in finally, so the connection is
     * released even when the read fails.
     */
    private fun readUrl(url: URL): String {
        val connection = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 5000
            readTimeout = 5000
            requestMethod = "GET"
            setRequestProperty("User-Agent", "DorbeZa/1.9.6")
        }
        return try {
            connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }
}
