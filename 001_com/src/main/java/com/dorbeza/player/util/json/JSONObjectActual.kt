package com.dorbeza.player.util.json

/**
 * Reuses org.json.JSONObject directly, with no wrapper.
 */
typealias JSONObject = org.json.JSONObject
