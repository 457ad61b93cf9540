/*
 * The steps of identifying a device; the defaults mean success with no device info.
 */
package ralmeLor.checks.dataModels

import Common.Enums.DiskResult
import ralmeLor.common.DeviceInfo

data class IdentifyDeviceResult(
    val waitReadyResult: Boolean = true,
    val identifyResult: DiskResult = DiskResult.Ok,
    val device: DeviceInfo? = null,
    val IsStopped: Boolean = false
)
