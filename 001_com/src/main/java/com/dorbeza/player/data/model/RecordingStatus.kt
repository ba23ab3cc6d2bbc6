/*
 * Lists the lifecycle states of a recording job, which starts as SCHEDULED by default.
 */
package com.dorbeza.player.data.model

enum class RecordingStatus {
    SCHEDULED,
    STARTING,
    RECORDING,
    COMPLETED,
    PARTIAL,
    FAILED,
    CANCELLED,
}
