/*
 * Immutable record of recording settings: target type, optional output URI or NAS base URL, a
 * concurrency limit and default start and end padding in milliseconds.
 */
package com.dorbeza.player.data.database

data class Recording_settings(
    val id: Long,
    val targetType: String,
    val outputUri: String?,
    val nasBaseUrl: String?,
    val maximumConcurrentRecordings: Long,
    val defaultStartPaddingMillis: Long,
    val defaultEndPaddingMillis: Long,
)
