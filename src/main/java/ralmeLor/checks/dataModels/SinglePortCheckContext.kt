/*
 * Tracks one port's part of a check. Each log call adds a localized row under the port's own row
 * in the check's log, and an error row marks the port as failed. Settings and the stop flag are
 * read live from the interactor. BuildResult turns that state into the port's result and completes
 * the port's sub log, so the port's rows come before it.
 */
package ralmeLor.checks.dataModels

import ralmeLor.GetString
import ralmeLor.common.NameId
import ralmeLor.progress.CheckResult
import ralmeLor.progress.ICheckInteractor
import ralmeLor.progress.log.LogRow
import ralmeLor.progress.log.LogRowWithSubItems
import ralmeLor.progress.log.LogType
import ralmeLor.settings.PortSettings

/**
 * The check of one port: its settings and its own row, with a sub log, under the check's log.
 */
class SinglePortCheckContext private constructor(
    val location: NameId.PortId,
    val interactor: ICheckInteractor,
    private val __PortRow: LogRowWithSubItems
) {
    /**
     * Set by any error row and read by BuildResult; volatile so a row logged on one thread shows
     * in a result built on another.
     */
    @Volatile
    private var __HasError = false

    /**
     * Set only by BuildDeviceIsNotDetectedErrorResult, so a port counts as detected until that
     * call.
     */
    @Volatile
    private var __IsDeviceNotDetected = false

    val IsStopped: Boolean
        get() = interactor.IsStopped

    /**
     * Null when the settings hold no entry for this port.
     */
    val portSettings: PortSettings?
        get() = interactor.settings.PortsSettings[location]

    val readWriteDuration: Int
        get() = interactor.settings.ReadWriteDuration

    val IsDeviceDetected: Boolean
        get() = !__IsDeviceNotDetected

    private fun AddRow(type: LogType, key: String, args: Array<out Any?>) {
        if (type == LogType.Error) __HasError = true
        __PortRow.subLogContainer.AddRow(LogRow(GetString(key, *args), type))
    }

    fun LogInfo(key: String, vararg args: Any?) = AddRow(LogType.Info, key, args)

    fun LogError(key: String, vararg args: Any?) = AddRow(LogType.Error, key, args)

    fun LogSuccessRow(key: String, vararg args: Any?) = AddRow(LogType.Success, key, args)

    /**
     * Only logs the key as an error, so the port's result turns Error unless the check is stopped.
     */
    fun Interrupt(key: String) = LogError(key)

    /**
     * Stopped when the check is stopped, else Error when an error was logged, else Success; the
     * port's sub log is completed with it.
     */
    fun BuildResult(): CheckResult {
        // A stop outranks errors, so a stopped check with logged errors gives Stopped.
        val result = when {
            IsStopped -> CheckResult.Stopped
            __HasError -> CheckResult.Error
            else -> CheckResult.Success
        }
        __PortRow.subLogContainer.Complete(result)
        return result
    }

    fun BuildErrorResult(key: String): CheckResult {
        LogError(key)
        return BuildResult()
    }

    /**
     * The flag is set before the result is built, so IsDeviceDetected already reads false when the
     * sub log completes.
     */
    fun BuildDeviceIsNotDetectedErrorResult(): CheckResult {
        __IsDeviceNotDetected = true
        return BuildErrorResult("DeviceIsNotDetected")
    }

    companion object {
        /**
         * Adds the port's titled row to the check's log at creation, so the row shows before
         * anything is logged under it.
         */
        fun Create(port: NameId.PortId, interactor: ICheckInteractor) =
            SinglePortCheckContext(port, interactor, interactor.AddLogRowWithSubItems("PortCheckTitle", port.ToStringUI()))
    }
}
