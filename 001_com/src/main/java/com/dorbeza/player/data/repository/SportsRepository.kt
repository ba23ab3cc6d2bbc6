/*
 * Downloads a football scoreboard as JSON and turns its events into PreviewTeaser items.
 * fetchUpcomingMatches moves to the IO dispatcher, gets the body text through readUrl, parses it
 * with JSONObject and hands each event's date to formatKickoff. The object keeps no state between
 * calls. Any error ends parsing early, and whatever items were gathered by then are returned.
 */
package com.dorbeza.player.data.repository

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow

import com.dorbeza.player.ui.home.PreviewTeaser

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

object SportsRepository {
    // ESPN scoreboard endpoint for the English Premier League
    private const val ESPN_EPL_SCOREBOARD = "https://site.api.espn.com/apis/site/v2/sports/soccer/eng.1/scoreboard"

    /**
     * The caller never sees network or parse exceptions; on failure it gets a partial or empty
     * list.
     */
    suspend fun fetchUpcomingMatches(): List<PreviewTeaser> = withContext(Dispatchers.IO) {
        val results = mutableListOf<PreviewTeaser>()
        try {
            // -Ddorbeza.sportsBaseUrl, where set, answers in place of the scoreboard's host.
            val url = URL(ESPN_EPL_SCOREBOARD.replace("https://site.api.espn.com", System.getProperty("dorbeza.sportsBaseUrl") ?: "https://site.api.espn.com"))
            val jsonResponse = readUrl(url)
            val rootObj = JSONObject(jsonResponse)
            
            // Look through the events array to extract details
            val eventsArray = rootObj.optJSONArray("events") ?: return@withContext emptyList<PreviewTeaser>()
            
            for (i in 0 until eventsArray.length()) {
                val eventObj = eventsArray.optJSONObject(i) ?: continue
                val eventName = eventObj.optString("name", "Unknown Match")
                val eventDate = eventObj.optString("date", "")
                
                // Drill down into competition competitors for logo URLs
                val competitionsArray = eventObj.optJSONArray("competitions")
                // Only the first competition of an event is read.
                val competitionObj = competitionsArray?.optJSONObject(0)
                val competitorsArray = competitionObj?.optJSONArray("competitors")
                
                var homeLogoUrl = ""
                var awayLogoUrl = ""
                
                // Competitor 0 is taken as home and competitor 1 as away. With fewer than two
                // competitors both logos stay blank, so the event is dropped below.
                if (competitorsArray != null && competitorsArray.length() >= 2) {
                    val teamHome = competitorsArray.optJSONObject(0)?.optJSONObject("team")
                    val teamAway = competitorsArray.optJSONObject(1)?.optJSONObject("team")
                    homeLogoUrl = teamHome?.optString("logo", "") ?: ""
                    awayLogoUrl = teamAway?.optString("logo", "") ?: ""
                }
                
                // Ensure both home and away logo URLs are available before adding to the list
                if (homeLogoUrl.isNotBlank() && awayLogoUrl.isNotBlank()) {
                    // Format the kickoff time for readability
                    val formattedKickoff = formatKickoff(eventDate)
                    
                    results.add(
                        PreviewTeaser(
                            title = eventName,
                            subtitle = formattedKickoff,
                            icon = Icons.Default.PlayArrow,
                            imageUrl = homeLogoUrl,
                            extraImageUrl = awayLogoUrl
                        )
                    )
                }
                
                // Cap list size to 15 entries
                if (results.size >= 15) break
            }
        } catch (e: Exception) {
            // Items added before the exception are kept, because results is still returned below.
            e.printStackTrace()
        }
        return@withContext results
    }

    private fun formatKickoff(dateString: String): String {
        try {
            // Expects an ISO 8601 timestamp such as yyyy-MM-ddTHH:mm...
            if (dateString.length >= 16) {
                // The fixed offsets turn yyyy-MM-ddTHH:mm into "MM/dd - HH:mm". The length check
                // above keeps both substrings in range.
                val timePart = dateString.substring(11, 16)
                val datePart = dateString.substring(5, 10).replace("-", "/")
                return "$datePart - $timePart"
            }
        } catch (e: Exception) {
        }
        // Strings shorter than 16 characters, including the empty default, fall through to this
        // label.
        return "Upcoming"
    }

    private fun readUrl(url: URL): String {
        val conn = url.openConnection() as HttpURLConnection
        // A 5000 ms timeout throws, and fetchUpcomingMatches catches it.
        conn.connectTimeout = 5000
        conn.readTimeout = 5000
        conn.requestMethod = "GET"
        conn.setRequestProperty("User-Agent", "DorbeZa/1.9.3")
        try {
            // A non-2xx status makes inputStream throw. The finally block still disconnects in
            // that case.
            return conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }
}
