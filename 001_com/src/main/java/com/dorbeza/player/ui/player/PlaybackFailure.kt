/*
 * Fixed set of user-facing playback failure categories, each pairing a display message with a
 * recoverable flag; classifyPlaybackFailure picks one from HTTP status, local-source, network or
 * format evidence.
 */
package com.dorbeza.player.ui.player

/**
 * recoverable is true only for NETWORK, REJECTED, BUSY and TRANSIENT. UNKNOWN covers both unmapped
 * HTTP statuses and calls that pass no evidence.
 */
enum class PlaybackFailure(val message: String, val recoverable: Boolean) {
    NETWORK("Network connection interrupted. Check Wi-Fi or Ethernet; DorbeZa could not reconnect automatically.", true),
    REJECTED("The provider did not release the previous stream connection. Try this channel again; if it continues, check your provider credentials or subscription.", true),
    BUSY("Provider temporarily refused the stream (403) after automatic reconnection. Try another channel, then return to this one.", true),
    UNAVAILABLE("Stream unavailable (404/410). Choose another channel or refresh your playlist.", false),
    UNSUPPORTED("This stream format cannot be played. Try another stream or an external player for movies and shows.", false),
    LOCAL_SOURCE("Local source inaccessible. Reconnect NAS/USB and check its saved permissions and file availability.", false),
    TRANSIENT("Provider temporarily unavailable after automatic reconnection. Try this channel again shortly.", true),
    UNKNOWN("Playback failed. Retry or choose another channel; check your source settings if it continues.", false)
}
