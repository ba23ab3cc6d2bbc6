/*
 * Holds app-wide services as mutable global properties that must be assigned before they are read.
 */
package com.dorbeza.player.util

import com.dorbeza.player.data.backend.BackendServices
import com.dorbeza.player.data.entitlements.EntitlementManager
import com.dorbeza.player.data.portal.DeviceAssignmentCrypto
import com.dorbeza.player.data.recommendations.MooreMetricsRepository
import com.dorbeza.player.data.recording.NoOpRecordingScheduler
import com.dorbeza.player.data.recording.RecordingDirectoryPicker
import com.dorbeza.player.data.recording.RecordingRepository
import com.dorbeza.player.data.recording.RecordingScheduler
import com.dorbeza.player.data.repository.StreamRepository

/**
 * Cross-platform service locator.
 */
object ServiceLocator {
    /**
     * Reading any lateinit property here before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var appSettings: AppSettings
    lateinit var deviceIdentity: DeviceIdentity
    lateinit var deviceAssignmentCrypto: DeviceAssignmentCrypto
    lateinit var platformServices: PlatformServices
    lateinit var streamRepository: StreamRepository
    lateinit var backendServices: BackendServices
    lateinit var mooreMetrics: MooreMetricsRepository
    lateinit var recordingRepository: RecordingRepository
    /**
     * Defaults to a no-op scheduler, so reading it never fails when no real scheduler is set.
     */
    var recordingScheduler: RecordingScheduler = NoOpRecordingScheduler
    /**
     * Null means no directory picker is available, and callers must handle that case.
     */
    var recordingDirectoryPicker: RecordingDirectoryPicker? = null
    /**
     * Built on first access and reused after that, and unlike the other properties it cannot be
     * reassigned.
     */
    val entitlements: EntitlementManager by lazy { EntitlementManager() }
}
