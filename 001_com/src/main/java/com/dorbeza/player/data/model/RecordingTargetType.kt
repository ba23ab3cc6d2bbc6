/*
 * Names the two recording targets, with LOCAL as the default in jobs and settings.
 */
package com.dorbeza.player.data.model

enum class RecordingTargetType {
    LOCAL,
    NAS,
}
