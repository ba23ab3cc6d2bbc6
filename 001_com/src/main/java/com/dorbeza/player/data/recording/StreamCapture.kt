/*
 * Byte quota equal to 10 × 1024³, which is 10,737,418,240 bytes.
 */
package com.dorbeza.player.data.recording

const val DVR_STORAGE_QUOTA_BYTES: Long = 10L * 1024L * 1024L * 1024L // 10 GB
