/*
 * Declares one method that passes a nullable String to a callback and returns a Boolean.
 */
package com.dorbeza.player.data.recording

interface RecordingDirectoryPicker {
    fun pickRecordingDirectory(onPicked: (String?) -> Unit): Boolean
}
