/*
 * Parses an Xtream JSON array and passes each object element to onRecord as an XtreamJsonRecord,
 * in array order.
 */
package com.dorbeza.player.data.parser

import java.io.InputStream
import org.json.JSONArray
import org.json.JSONTokener

fun parseXtreamJsonArray(
    input: InputStream,
    onRecord: (XtreamJsonRecord) -> Unit
) {
    // The whole array is parsed into memory before any callback runs.
    val array = JSONArray(JSONTokener(input.bufferedReader()))
    for (index in 0 until array.length()) {
        // Elements that are not objects are skipped silently.
        val obj = array.optJSONObject(index) ?: continue
        // optString turns missing keys into empty strings and numbers into their text, so a
        // stream_id of 42 becomes "42".
        onRecord(
            XtreamJsonRecord(
                streamId = obj.optString("stream_id"),
                seriesId = obj.optString("series_id"),
                name = obj.optString("name"),
                streamIcon = obj.optString("stream_icon"),
                cover = obj.optString("cover"),
                categoryId = obj.optString("category_id"),
                epgChannelId = obj.optString("epg_channel_id"),
                containerExtension = obj.optString("container_extension")
            )
        )
    }
}
