package com.dorbeza.player.util.json

/**
 * Satisfies the expect declaration by reusing org.json.JSONObject directly, with no wrapper.
 */
actual typealias JSONObject = org.json.JSONObject
