/*
 * Names the five recording tabs; declaration order sets each constant's ordinal.
 */
package com.dorbeza.player.ui.recording

enum class RecordingTab { SCHEDULED, RECORDING, COMPLETED, FAILED, SETTINGS }
