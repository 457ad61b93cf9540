/*
 * Runs a per-port short-circuit and electrical test. ShortCircuitAndMeasuredCheck walks the port
 * list, and for each port it first places and removes a short on the 5V and then the 12V rail
 * (RunShortCircuitTest through MakeSC and RemoveSC), then checks current draw or voltage under
 * load (RunCurrentMeasureTest). Loads come from the octopus board through OctoCommand, or, when
 * interactor.octopus is null, the operator is asked through SCAndElectricModel dialogs and
 * WaitForResume. Skip and stop requests are flags on SCAndElectricModel that are polled between
 * most steps, so a request takes effect at the next poll. Power-fault readings from GPIOMediator
 * show whether a short is present, and current readings come from its currentMeter, averaged over
 * batches of samples.
 */
package ralmeLor.checks

import Common.Helper
import com.google.common.base.Stopwatch
import common.Sleep
import common.decimalDigits
import coroutines.IOContext
import gpio.measure.PortMeasureCurrent
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import ralmeLor.GetString
import ralmeLor.PowerRail
import ralmeLor.STANDARD_WAIT_TIME
import ralmeLor.clientDataModels.SCAndElectricModel
import ralmeLor.common.NameId
import ralmeLor.common.PortType
import ralmeLor.octopus.OctoBoard
import ralmeLor.octopus.OctoCommand
import ralmeLor.octopus.OctoLoad
import ralmeLor.progress.CheckInteractor
import ralmeLor.progress.CheckResult
import ralmeLor.progress.ICheckInteractor
import ralmeLor.progress.dialog.DialogType
import ralmeLor.progress.log.LogRow
import ralmeLor.progress.log.LogType
import ralmeLor.progress.log.SubLogContainer
import ralmeLor.settings.CurrentMeasureSettings
import ralmeLor.settings.OctopusVoltageCheck
import ralmeLor.settings.OctopusVoltageLimits
import ralmeLor.settings.RalmeLorSettings

/**
 * Only these ports go through the short-circuit step and the current-draw test, and they are the
 * only ports powered off at the start of each port in SetDefaultSettingOnPort.
 */
private val portsWithCurrentMeasure = listOf(
    NameId.PortId.SATA1, NameId.PortId.SATA2, NameId.PortId.SATA3,
    NameId.PortId.SATA4, NameId.PortId.SATA5, NameId.PortId.SATA6
)

/**
 * These ports get a voltage-under-load check only, and GetPortsGroup adds them only when an
 * octopus board is present.
 */
private val portsWithVoltageCheckOnly = listOf(
    NameId.PortId.IDE,
    NameId.PortId.USB1, NameId.PortId.USB2,
    NameId.PortId.EXT
)

/**
 * Module-level list that collects the parent log rows of ports that failed or were skipped. It is
 * appended to by the check and by both skip loggers, and it is not cleared anywhere in this code.
 */
private val subLogWithError = mutableListOf<LogRow>()

/**
 * Without an octopus the group is the six current-measure ports. With one, it is those six plus
 * the four voltage-only ports, ten in all. CheckShortCircuitOnPorts scans this same group.
 */
private fun GetPortsGroup(octopus: OctoBoard?): List<NameId.PortId> =
    portsWithCurrentMeasure + (if(octopus != null) portsWithVoltageCheckOnly else listOf())

/**
 * ALL_PORTS tests every port in GetPortsGroup, and ONLY_EXTPATA tests just IDE35PATA. The result
 * is Error if any port failed either test, Stopped if a port or the whole check was skipped, and
 * otherwise Success.
 */
suspend fun ShortCircuitAndMeasuredCheck(interactor: CheckInteractor, type: ShortCircuitAndMeasuredCheckType): CheckResult {
    // Fault monitoring is off for the whole check, during which shorts are placed on purpose. The
    // finally block turns it back on for every exit, including the early Stopped returns.
    interactor.GPIOMediator.SwitchPowerFaultMonitoring(false)
    try {
        val scAndElectricModel = interactor.SCAndElectricModel

        // A mutable holder is used so that isPortSkippedLogged and isCheckSkippedLogged can set
        // the overall result to Stopped from outside this function.
        val result = Ref.ObjectRef<CheckResult>()
        result.element = CheckResult.Success

        // Current-test failures are tracked apart from short-circuit failures and are merged into
        // the result only after the loop.
        var checkMeasuredResult = CheckResult.Success

        val ports =
            when (type) {
                ShortCircuitAndMeasuredCheckType.ALL_PORTS -> GetPortsGroup(interactor.octopus)
                ShortCircuitAndMeasuredCheckType.ONLY_EXTPATA -> listOf(NameId.PortId.IDE35PATA)
            }

        for (port in ports) {
            // Only the short-circuit result feeds portResult. A port without current measurement
            // keeps Success here.
            var portResult = CheckResult.Success

            val parentRowWithSubItems =
                when (type) {
                    ShortCircuitAndMeasuredCheckType.ALL_PORTS ->
                        interactor.AddLogRowWithSubItems(
                            "PortCheckTitle", port.ToStringUI()
                        )
                    ShortCircuitAndMeasuredCheckType.ONLY_EXTPATA ->
                        interactor.AddLogRowWithSubItems(
                            "PortCheckTitle", GetString("ExtPATASCAndEC")
                        )
                }
            val subLog = parentRowWithSubItems.subLogContainer

            interactor.ShowDialog(DialogType.ScAndElectric, logRowWithSubItems = parentRowWithSubItems)
            interactor.SCAndElectricModel.portName = port.ToStringUI()

            // The container's last row is taken as the parent row that is recorded in
            // subLogWithError when the port fails or is skipped.
            val logParentRow = interactor.logContainer.GetRow(interactor.logContainer.rowCount - 1)

            // Clears the per-port skip flags and powers off the current-measure ports, so each
            // port starts from the same state.
            SetDefaultSettingOnPort(interactor, subLog, scAndElectricModel, port)

            if (HasCurrentMeasure(port)) {
                subLog.AddRow(LogRow("SHORT CIRCUIT TEST", LogType.Info))

                portResult = RunShortCircuitTest(port, scAndElectricModel, subLog, interactor)
            }

            // Port skip is checked before check skip. A port skip moves on to the next port, and a
            // check skip ends the loop. Both log and set the result to Stopped.
            if (isPortSkippedLogged(interactor = interactor, subLog = subLog, port = port, parentRowWithSubItems = logParentRow,result = result)) continue
            if (isCheckSkippedLogged(interactor = interactor, subLog = subLog, parentRowWithSubItems = logParentRow,result = result)) break

            // The finally block still runs on this return, so fault monitoring is restored.
            if (interactor.IsStopped) return CheckResult.Stopped

            // This runs for every port that was not skipped, even when its short-circuit test
            // failed.
            val portCheckMeasuredResult = RunCurrentMeasureTest(port, scAndElectricModel, subLog, interactor)
            if (portCheckMeasuredResult == CheckResult.Error) checkMeasuredResult = CheckResult.Error

            if (isPortSkippedLogged(interactor = interactor, subLog = subLog, port = port, parentRowWithSubItems = logParentRow,result = result)) continue
            if (isCheckSkippedLogged(interactor = interactor, subLog = subLog, parentRowWithSubItems = logParentRow,result = result)) break

            subLog.Complete()

            if(portResult == CheckResult.Error) {
                subLogWithError.add(logParentRow)

                result.element = CheckResult.Error
            }

            // A skipped port bypasses this power-off through continue. RemovePowerFromPortLine
            // after the loop powers off every supported port in the list anyway.
            if(port.IsPowerSupported) SetPower(port, false, interactor, subLog)
        }

        // Final power-off for every port in this run that supports power, whatever path the loop
        // took.
        RemovePowerFromPortLine(interactor, ports)

        if (checkMeasuredResult == CheckResult.Error) result.element = checkMeasuredResult

        // On any error the operator must close a dialog before the check returns. With an octopus
        // it is the CloseSubLog dialog; without one, a wait and then the SubLogInfo dialog for the
        // whole check row.
        if (result.element == CheckResult.Error) {

            if (interactor.octopus != null) {
                interactor.ShowDialog(DialogType.CloseSubLog).WaitAnswer()
            } else {
                interactor.AddLogRow(LogRow("Wait dialog with errors", LogType.Info))
                Helper.ThreadSleep(STANDARD_WAIT_TIME.toLong())

                interactor.ShowDialog(DialogType.SubLogInfo, logRowWithSubItems = interactor.checkLogRow)
                    .WaitAnswer()
            }

            // A stop requested while the error dialog was open turns the result into Stopped.
            if (interactor.IsStopped) {
                return CheckResult.Stopped
            }

            return result.element
        }

        return result.element
    }

    finally {
        interactor.GPIOMediator.SwitchPowerFaultMonitoring(true)
    }
}

/**
 * Tests the 5V rail first and tries 12V only if 5V passed. On success it waits for the operator
 * through WaitForResume before the current test starts.
 */
private fun RunShortCircuitTest(
    port: NameId.PortId,
    scAndElectricModel: SCAndElectricModel,
    subLog: SubLogContainer,
    interactor: ICheckInteractor,
): CheckResult {

    var checkScResult = CheckResult.Success

    // CheckShortCircuit also returns false when the short step is skipped or stopped, so a skipped
    // short is counted here as an Error.
    if (!CheckShortCircuit(interactor, subLog, port, PowerRail.V5, scAndElectricModel)) checkScResult = CheckResult.Error

    // A skip returns the result so far, which can still be Success if the 5V step passed, unlike
    // RunCurrentMeasureTest, which returns Stopped.
    if (IsSkippedPort(interactor)) return checkScResult
    if (IsSkippedCheck(interactor)) return checkScResult

    if (checkScResult == CheckResult.Success && !CheckShortCircuit(
            interactor, subLog, port, PowerRail.V12, scAndElectricModel
        )
    ) checkScResult = CheckResult.Error

    if (checkScResult == CheckResult.Success) {
        subLog.AddRow(LogRow("SHORT CIRCUIT TEST PASSED", LogType.Info))
        scAndElectricModel.WaitForResume(interactor)
    }

    else subLog.AddRow(LogRow("SHORT CIRCUIT TEST FAILED", LogType.Info))

    return checkScResult
}

private fun RunCurrentMeasureTest(
    port: NameId.PortId,
    scAndElectricModel: SCAndElectricModel,
    subLog: SubLogContainer,
    interactor: ICheckInteractor,
): CheckResult {

    var checkMeasuredResult = CheckResult.Success

    subLog.AddRow(LogRow("DISK CURRENT TEST", LogType.Info))

    // The lambda returns true on failure. Current-measure ports and IDE35PATA go through
    // CheckMeasured, which reads real current draw. Every other port falls back to an octopus
    // voltage check, which passes outright when there is no octopus.
    val checkNotMeasured = {
        power: PowerRail ->
        if (!(HasCurrentMeasure(port) || port == NameId.PortId.IDE35PATA)) {
            if (port == NameId.PortId.IDE) {
                // IDE port is checked through its USB Type-C output
                !CheckIDETypeCVoltage(subLog, interactor)
            }
            else !CheckVoltage(port, power, subLog, interactor)
        }
        else !CheckMeasured(interactor, subLog, port, power, scAndElectricModel)
    }

    if (checkNotMeasured(PowerRail.V5)) checkMeasuredResult = CheckResult.Error

    // Any skip after the 5V step reports Stopped, even if the 5V step failed.
    if (IsSkippedPort(interactor)) return CheckResult.Stopped
    if (IsSkippedCheck(interactor)) return CheckResult.Stopped

    // The 12V step runs only if 5V passed and the port has a 12V rail. For example, the IDE port
    // gets only the 5V step.
    if (checkMeasuredResult == CheckResult.Success && Has12VRail(port) && checkNotMeasured(PowerRail.V12)) {
        checkMeasuredResult = CheckResult.Error
    }

    if (checkMeasuredResult == CheckResult.Success) subLog.AddRow(LogRow("DISK CURRENT TEST PASSED", LogType.Success))

    else subLog.AddRow(LogRow("DISK CURRENT TEST FAILED", LogType.Error))

    return checkMeasuredResult
}

/**
 * Engages each octopus load except SC on the given rail and checks the voltage under it. It stops
 * at the first out-of-range voltage or at a skip. Without an octopus it passes.
 */
private fun CheckVoltage(
    port: NameId.PortId,
    rail: PowerRail,
    subLog: SubLogContainer,
    interactor: ICheckInteractor
): Boolean
{
    val octopus = interactor.octopus ?: return true

    var result: Boolean = true

    try {
        for (octoLoad in OctoLoad.allWithoutSC()) {
            subLog.AddRow(LogRow("Engaging octopus test load current [$octoLoad] for ${rail.toStringUI(port)}V rail", LogType.Info))
            octopus.Exec(OctoCommand.Load(octoLoad).Port(port).Power(rail))
            // A 100 ms settle after engaging the load, before OctopusCheckVoltage runs the same
            // command again and reads the voltage.
            Sleep(100)

            if (!OctopusCheckVoltage(port, rail, octoLoad, subLog, interactor)) {
                result = false
                break
            }

            if (IsSkippedPort(interactor)) break
            if (IsSkippedCheck(interactor)) break
        }
    }
    finally  {
        // The board's load state is cleared however the loop ends, including on an exception.
        octopus.Exec(OctoCommand.clearState)
    }

    return result
}

/**
 * Checks the voltage on the USB Type-C output under each load except SC. Limits come from the
 * IDE_USBC voltage setting, and a missing setting means every reading passes.
 */
private fun CheckIDETypeCVoltage(
    subLog: SubLogContainer,
    interactor: ICheckInteractor
): Boolean
{
    val octopus = interactor.octopus ?: return true

    var result: Boolean = true

    try {
        for (octoLoad in OctoLoad.allWithoutSC()) {
            // A rejected command or a stop fails the check at once, and the finally block still
            // clears the board.
            if (!octopus.Exec(OctoCommand.Load(octoLoad).UsbC()).IsOk) return false
            if (interactor.IsStopped) return false

            // A 50 ms settle, then the same load command is sent again and its reply supplies the
            // voltage reading.
            common.Sleep(50)
            val voltageResult = octopus.Exec(OctoCommand.Load(octoLoad).UsbC())

            val voltageLimits: ClosedFloatingPointRange<Double>? = (interactor.settings.octopusVoltageSettings[OctopusVoltageCheck.IDE_USBC]
                ?.let { OctopusVoltageLimits.RangeForLoad(it, octoLoad) })

            val isVoltageOk: Boolean = if (voltageLimits != null) {
                voltageLimits.contains(voltageResult.loadVoltage)
            } else true

            val message = "Test load [$octoLoad]. Voltage ${decimalDigits(voltageResult.loadVoltage, 2)} V"

            if (isVoltageOk) {
                subLog.AddRow(LogRow(message, LogType.Info))
            } else {
                subLog.AddRow(LogRow("$message exceeds limits ($voltageLimits)", LogType.Error))
                result = false
                break
            }
        }
    }
    finally  {
        octopus.Exec(OctoCommand.clearState)
    }

    return result
}

/**
 * Runs the load command and compares the reported voltage with the limits for this port type, rail
 * and load. A failed command is logged but its voltage is still compared. Missing limits count as
 * a pass.
 */
private fun OctopusCheckVoltage(
    port: NameId.PortId,
    rail: PowerRail,
    octoLoad: OctoLoad,
    subLog: SubLogContainer,
    interactor: ICheckInteractor,
): Boolean {
    val octopus = interactor.octopus ?: return true
    val command = OctoCommand.Load(octoLoad).Port(port).Power(rail)
    val voltageResult = octopus.Exec(command)
    if (!voltageResult.IsOk) subLog.AddRow(LogRow("Error running octopus command. Result: (${voltageResult.resultType})", LogType.Error))

    subLog.AddRow(LogRow("${rail.toStringUI(port)}V rail octopus test load voltage is ${decimalDigits(voltageResult.loadVoltage, 2)} V", LogType.Info))

    val voltageLimits = interactor.settings.GetOctopusVoltageLimits(port, rail, octoLoad)

    // The reading is rounded to the same two decimals that are logged before the range test, so
    // the pass or fail always agrees with the printed value.
    val isVoltageOk: Boolean = if (voltageLimits != null) voltageLimits.contains(decimalDigits(voltageResult.loadVoltage, 2).toDouble()) else true

    if (voltageLimits != null && !isVoltageOk) subLog.AddRow(
        LogRow("Test load [$octoLoad]. Voltage (${decimalDigits(voltageResult.loadVoltage, 2)} V) is out of range (${decimalDigits(voltageLimits.start, 2)}-${decimalDigits(voltageLimits.endInclusive, 2)} V).", LogType.Error)
    )

    return isVoltageOk
}

/**
 * Looks up limits by port type and rail, then narrows them to the given load. It returns null when
 * no setting exists for that type and rail, and callers treat null as a pass.
 */
fun RalmeLorSettings.GetOctopusVoltageLimits(
    port: NameId.PortId,
    rail: PowerRail,
    load: OctoLoad
): ClosedFloatingPointRange<Double>? {
    val limits = this.octopusVoltageSettings[OctopusVoltageCheck.FromPortAndRail(port.type, rail)] ?: return null
    return OctopusVoltageLimits.RangeForLoad(limits, load)
}

private fun HasCurrentMeasure(port: NameId.PortId): Boolean = port in portsWithCurrentMeasure

/**
 * SATA and EXT ports have a 12V rail, and so does every IDE-type port except IDE itself.
 */
private fun Has12VRail(port: NameId.PortId): Boolean =
    port.type == PortType.SATA ||
            port.type == PortType.IDE && port != NameId.PortId.IDE ||
            port.type == PortType.EXT

/**
 * Requests the new power state, then polls every 50 ms for up to 3 seconds (about 60 reads) until
 * GPIO reports that state. A timeout is not reported back to the caller; it shows only as an Error
 * row when showPower logging is on.
 */
private fun SetPower(port: NameId.PortId, power: Boolean, interactor: ICheckInteractor, subLog: SubLogContainer) {

    val needLogPower = interactor.settings.showPower
    val powerStr = if (power) "power enabling" else "power disabling"
    var currentPower = false

    if (needLogPower)
        subLog.AddRow(LogRow("Try set power state to $powerStr", LogType.Info))

    interactor.GPIOMediator.SetPower(port, power)

    val timeoutWatch = Stopwatch.createStarted()
    while (timeoutWatch.elapsed(TimeUnit.SECONDS) < 3) {
        Helper.ThreadSleep(50)

        currentPower = interactor.GPIOMediator.GetPower(port)
        if (currentPower == power) break
    }
    timeoutWatch.stop()

    // The state is read again after the wait, so the logged value is the final one and not the
    // last value seen in the loop.
    if (needLogPower) {
        currentPower = interactor.GPIOMediator.GetPower(port)
        val currentPowerStr = if (currentPower) "power enable" else "power disable"
        val logType = if (currentPower != power) LogType.Error else LogType.Info
        subLog.AddRow(LogRow("Power state to $currentPowerStr", logType))
    }
}

/**
 * Settle time in milliseconds after a power change or a short is placed, before the power-fault
 * line is read.
 */
private const val SC_WAITING_TIME = 200L

/**
 * Closes the port's sublog with an error row and records its parent row as failed. It then blocks
 * for STANDARD_WAIT_TIME before the loop moves on.
 */
private fun AddSkippedPortToLog(
    subLog: SubLogContainer,
    port: NameId.PortId,
    parentRowWithSubItems: LogRow
) {
    subLog.AddRow(LogRow("Skip check on port ${port.ToStringUI()}", LogType.Error))
    subLog.Complete()

    subLogWithError.add(parentRowWithSubItems)

    Helper.ThreadSleep(STANDARD_WAIT_TIME.toLong())
}

/**
 * Logs the stop both to the main log and to the port's sublog, closes the sublog and records the
 * parent row.
 */
private fun AddSkippedCheckToLog(
    interactor: ICheckInteractor,
    subLog: SubLogContainer,
    parentRowWithSubItems: LogRow
) {
    interactor.LogInfo("StopCheck", "Short circuit and electric check")
    subLog.AddRow(LogRow("Stop check short circuit and current measure", LogType.Info))
    subLog.Complete()

    subLogWithError.add(parentRowWithSubItems)
}

/**
 * Checked in order: stop, port skip, check skip, then short-circuit skip. Only the last one adds a
 * log row, so the other stops end a step silently.
 */
private fun IsCheckStoppedOrSkipped(
    interactor: ICheckInteractor,
    subLog: SubLogContainer,
    port: NameId.PortId,
    rail: PowerRail
): Boolean {
    if (interactor.IsStopped) return true
    if (IsSkippedPort(interactor)) return true
    if (IsSkippedCheck(interactor)) return true

    if (IsSkippedSC(interactor, subLog, port, rail)) return true

    return false
}

/**
 * Returns true only if the short was placed and then fully removed. Any skip, stop or fault
 * anomaly gives false.
 */
private fun CheckShortCircuit(
    interactor: ICheckInteractor,
    subLog: SubLogContainer,
    port: NameId.PortId,
    rail: PowerRail,
    scAndElectricModel: SCAndElectricModel
): Boolean {
    if (IsCheckStoppedOrSkipped(interactor, subLog, port, rail)) return false

    if (MakeSC(interactor, subLog, port, rail, scAndElectricModel)) {
        // A failed MakeSC has already removed any short it placed.
        return RemoveSC(interactor, subLog, port, rail, scAndElectricModel)
    }

    return false
}

/**
 * Powers the port, waits for near-zero idle current, applies the test loads with their current
 * windows, then removes them and waits for zero again. A skip between steps returns false.
 */
private fun CheckMeasured(
    interactor: ICheckInteractor,
    subLog: SubLogContainer,
    port: NameId.PortId,
    rail: PowerRail,
    scAndElectricModel: SCAndElectricModel
): Boolean {
    interactor.GPIOMediator.SetPower(port, true)

    if (!WaitForZeroCurrent(interactor, subLog, port, rail)) return false

    if (IsSkippedPort(interactor)) return false
    if (IsSkippedCheck(interactor)) return false

    if (!EngageCurrentThenMeasure(
            interactor, subLog, port, rail, scAndElectricModel
        )
    ) return false

    if (IsSkippedPort(interactor)) return false
    if (IsSkippedCheck(interactor)) return false

    if (!DisengageCurrentThenMeasure(
            interactor, subLog, port, rail, scAndElectricModel
        )
    ) return false

    return true
}

/**
 * Zero means an average between -5 and 5 mA inclusive. runBlocking on IOContext blocks this thread
 * until WaitMeasure confirms the window or a skip or stop arrives.
 */
private fun WaitForZeroCurrent(
    interactor: ICheckInteractor, subLog: SubLogContainer, port: NameId.PortId, rail: PowerRail
): Boolean {
    subLog.AddRow(LogRow("Waiting for ${rail}V zero current", LogType.Info))

    val result = runBlocking(IOContext) { WaitMeasure(interactor, subLog, port, rail, -5, 5) }

    subLog.AddRow(LogRow("${rail}V rail zero current is ${decimalDigits(result.second, 1)} mA", LogType.Info))

    return result.first
}

/**
 * Same wait as WaitForZeroCurrent, but the window is the preset minValue..maxValue for the rail.
 */
private fun WaitForSpecifiedCurrent(
    interactor: ICheckInteractor, subLog: SubLogContainer, port: NameId.PortId, current: CurrentMeasureSettings, rail: PowerRail
):Boolean {
    subLog.AddRow(LogRow("Waiting for ${rail}V test load current to match the preset", LogType.Info))
    val result = runBlocking(IOContext) { WaitMeasure(interactor, subLog, port, rail, current.minValue, current.maxValue) }
    subLog.AddRow(LogRow("${rail}V rail test load current is ${decimalDigits(result.second, 1)} mA", LogType.Info))
    return result.first
}

/**
 * With an octopus, clearState removes the load while WaitMeasure waits for zero current under the
 * board's timeout, and a null result is treated as a timeout and a failure. Without one, the
 * operator removes the load and confirms, then the zero-current wait runs.
 */
private fun DisengageCurrentThenMeasure(
    interactor: ICheckInteractor,
    subLog: SubLogContainer,
    port: NameId.PortId,
    rail: PowerRail,
    scAndElectricModel: SCAndElectricModel
): Boolean {
    val octopus = interactor.octopus
    if (octopus != null) {
        subLog.AddRow(LogRow("Waiting for zero current on ${rail}V rail", LogType.Info))
        val result = octopus.ExecWithWaitForTimeout(OctoCommand.clearState) {
            WaitMeasure(
                interactor, subLog, port, rail, -5, 5
            )
        } ?: run {
            subLog.AddRow(LogRow("Octopus timed out. Invalid non-zero current.", LogType.Error))
            Pair(false, 0.0)
        }
        subLog.AddRow(LogRow("${rail}V rail zero current is ${decimalDigits(result.second, 1)} mA", LogType.Info))
        return result.first
    }
    else {
        scAndElectricModel.ShowDialog("Disengage ${rail}V test load")
        scAndElectricModel.WaitForResume(interactor)

        return WaitForZeroCurrent(interactor, subLog, port, rail)
    }
}

/**
 * With an octopus, loads A, B and C are applied in that order, and each must bring the current
 * into its own preset window and keep the voltage in range. Without one, the operator engages a
 * single load for the rail.
 */
private fun EngageCurrentThenMeasure(
    interactor: ICheckInteractor,
    subLog: SubLogContainer,
    port: NameId.PortId,
    rail: PowerRail,
    scAndElectricModel: SCAndElectricModel
): Boolean {
    val octopus = interactor.octopus
    if (octopus != null) {
        for (item in GetOctopusCurrentList(interactor, rail)) {
            val (current, octoCurrent) = item

            val command = OctoCommand.Load(octoCurrent).Port(port).Power(rail)

            subLog.AddRow(
                LogRow("Waiting for ${rail}V rail octopus test load current [${octoCurrent}] to match the preset", LogType.Info)
            )

            // A null from ExecWithWaitForTimeout is taken as a timeout and recorded as a failed
            // reading of 0.0 mA.
            val result = octopus.ExecWithWaitForTimeout(command) { WaitMeasure(interactor, subLog, port, rail, current.minValue, current.maxValue) } ?: run {
                subLog.AddRow(
                    LogRow("Octopus timed out. Test load current [${octoCurrent}] is out of range (${current.minValue}-${current.maxValue}mA).", LogType.Error)
                )
                Pair(false, 0.0)
            }

            subLog.AddRow(
                LogRow("${rail}V rail octopus test load current [${octoCurrent}] is ${decimalDigits(result.second, 1)} mA", LogType.Info)
            )

            val isVoltageOk = OctopusCheckVoltage(port, rail, octoCurrent, subLog, interactor)

            // Voltage is checked even when the current failed. Both must pass, and the loop stops
            // at the first load that fails, which is then cleared.
            if (!(result.first && isVoltageOk)) return false.also { octopus.Clear() }
        }
    } else {
        val current = GetCurrent(interactor, rail)

        scAndElectricModel.ShowDialog("Engage ${rail}V test load")
        scAndElectricModel.WaitForResume(interactor)

        WaitForSpecifiedCurrent(
            interactor, subLog, port, current, rail
        )
    }
    return true
}

/**
 * Loops until the average of a 1000-sample batch falls in [min, max] inclusive and a following
 * 500-sample batch confirms it. For example, with -5..5, first 3.2 and then 4.8 returns (true,
 * 4.8), while 3.2 then 6.1 starts the loop over. Only a skip or stop ends it without a match,
 * returning (false, 0.0).
 */
private suspend fun WaitMeasure(
    interactor: ICheckInteractor,
    subLog: SubLogContainer,
    port: NameId.PortId,
    rail: PowerRail,
    min: Int,
    max: Int
): Pair<Boolean, Double> {
    while (true) {
        if (IsSkippedPort(interactor)) return Pair(false, 0.0)
        if (IsSkippedCheck(interactor)) return Pair(false, 0.0)

        val listMeasures = GetMeasures(interactor, port, 1000, 1000)
        val average = GetAverage(listMeasures, rail)

        subLog.AddRow(LogRow("${rail}V line current ${decimalDigits(average, 1)} mA", LogType.Info))

        if (average >= min && average <= max) {
            // The confirming batch is smaller, and both batches must be in range, so a momentary
            // dip into the window is not accepted.
            val listMeasures = GetMeasures(interactor, port, 500, 500)
            val average = GetAverage(listMeasures, rail)

            if (average >= min && average <= max) return Pair(true, average)
        }
    }
}

/**
 * Each octopus load is paired with its own current window for the rail: A, B, C with octopusMC5V_*
 * or octopusMC12V_*.
 */
private fun GetOctopusCurrentList(interactor: ICheckInteractor, rail: PowerRail) : List<Pair<CurrentMeasureSettings, OctoLoad>> {
    val settings = interactor.settings;

    return when (rail) {
        PowerRail.V5 -> listOf(
            Pair(
                settings.octopusMC5V_A, OctoLoad.A
            ), Pair(
                settings.octopusMC5V_B, OctoLoad.B
            ), Pair(
                settings.octopusMC5V_C, OctoLoad.C
            )
        )
        PowerRail.V12 -> listOf(
            Pair(
                settings.octopusMC12V_A, OctoLoad.A
            ), Pair(
                settings.octopusMC12V_B, OctoLoad.B
            ), Pair(
                settings.octopusMC12V_C, OctoLoad.C
            )
        )
    }
}

/**
 * The single current window used when the operator applies the load by hand.
 */
private fun GetCurrent(
    interactor: ICheckInteractor,
    rail: PowerRail
): CurrentMeasureSettings {
    val settings = interactor.settings;

    return when (rail) {
        PowerRail.V5 -> settings.MC5V
        PowerRail.V12 -> settings.MC12V
    }
}

/**
 * Retries every 100 ms while the meter returns null for the request, then awaits the samples.
 * StopMeasure is called after each batch, before the samples are returned.
 */
private suspend fun GetMeasures(
    interactor: ICheckInteractor,
    portId: NameId.PortId,
    timeout: Int,
    count: Int
): List<PortMeasureCurrent> {
    var pendingMeasure = interactor.GPIOMediator.currentMeter.MeasurePortAsync(portId.GPIOIndex, count, timeout)

    while (pendingMeasure == null) {
        delay(100)

        pendingMeasure = interactor.GPIOMediator.currentMeter.MeasurePortAsync(portId.GPIOIndex, count, timeout)
    }

    val measure = pendingMeasure.await()

    interactor.GPIOMediator.currentMeter.StopMeasure()

    return measure
}

/**
 * Averages the rail's readings over all samples. A zero sum returns 0.0 directly, which also
 * covers an empty list without dividing by zero. For example, samples 4, 5 and 6 mA give 15 / 3 =
 * 5.0.
 */
private fun GetAverage(list: List<PortMeasureCurrent>, rail: PowerRail): Double {
    val currentSum = SumMeasured(list, rail).toDouble()

    if (currentSum.isNaN() || currentSum == 0.0) return .0

    return currentSum / list.size
}

/**
 * Picks the 5V or 12V reading from each sample and converts each one with toInt before adding it.
 */
private fun SumMeasured(measureCurrent: List<PortMeasureCurrent>, rail: PowerRail): Int {
    var result = 0
    when (rail) {
        PowerRail.V5 -> measureCurrent.forEach { result += it.i5.toInt() }
        PowerRail.V12 -> measureCurrent.forEach { result += it.i12.toInt() }
    }
    return result
}

/**
 * Powers the port off and back on with the short removed. With an octopus, clearState runs while
 * the port is repowered and the code waits for the fault line to drop. Without one, the operator
 * removes the short first.
 */
private fun RemoveSC(
    interactor: ICheckInteractor,
    subLog: SubLogContainer,
    port: NameId.PortId,
    rail: PowerRail,
    scAndElectricModel: SCAndElectricModel
): Boolean {
    SetPower(port, false, interactor, subLog)
    Helper.ThreadSleep(SC_WAITING_TIME)

    subLog.AddRow(LogRow("Remove short circuit from ${rail}V rail", LogType.Info))

    val octopus = interactor.octopus
    if (octopus != null) {
        octopus.ExecWithWaitForTimeout(OctoCommand.clearState) {
            SetPower(port, true, interactor, subLog)
            delay(SC_WAITING_TIME)

            while (interactor.GPIOMediator.GetPowerFault(port)) delay(100L)
        }
    }
    else {
        scAndElectricModel.ShowDialog("Remove short circuit from ${rail}V rail")
        scAndElectricModel.WaitForResume(interactor)

        SetPower(port, true, interactor, subLog)
        Helper.ThreadSleep(SC_WAITING_TIME)
    }

    // Any other port showing a fault at this point fails the removal.
    if (CheckShortCircuitOnPorts(interactor, subLog, port)) return false

    // If the fault is still set, an octopus run fails at once. A manual run power-cycles the port
    // (1 s off, 200 ms settle) and checks again until the fault clears or a skip or stop arrives.
    while (interactor.GPIOMediator.GetPowerFault(port)) {
        if (octopus != null) {
            subLog.AddRow(LogRow("Octopus timed out. Invalid SC state.", LogType.Error))
            return false
        }
        subLog.AddRow(LogRow("Current SC state: Active on current port", LogType.Error))

        SetPower(port, false, interactor, subLog)

        Helper.ThreadSleep(1000L)

        if (IsCheckStoppedOrSkipped(interactor, subLog, port, rail)) return false

        SetPower(port, true, interactor, subLog)

        Helper.ThreadSleep(SC_WAITING_TIME)

        if (CheckShortCircuitOnPorts(interactor, subLog, port)) return false
    }

    subLog.AddRow(LogRow("SC signal is inactive", LogType.Info))

    return true
}

/**
 * Requires that no port in the group shows a fault, powers the port, places the short on the rail
 * and returns true only once this port's fault line is set and no other port's is.
 */
private fun MakeSC(
    interactor: ICheckInteractor,
    subLog: SubLogContainer,
    port: NameId.PortId,
    rail: PowerRail,
    scAndElectricModel: SCAndElectricModel
): Boolean {
    subLog.AddRow(LogRow("Waiting for SC signal deactivation on ${rail}V", LogType.Info))

    // No port is excluded here, so a fault left on any port in the group, including this one,
    // blocks the test before the short is placed.
    if (CheckShortCircuitOnPorts(interactor, subLog)) return false

    subLog.AddRow(LogRow("SC signal is inactive, starting the test on ${rail}V", LogType.Info))

    SetPower(port, true, interactor, subLog)

    if (IsCheckStoppedOrSkipped(interactor, subLog, port, rail)) return false

    subLog.AddRow(LogRow("Place short circuit on ${rail}V rail", LogType.Info))

    val octopus = interactor.octopus
    if (octopus != null) {
        val command = OctoCommand.Load(OctoLoad.SC).Port(port).Power(rail)

        // The octopus applies the SC load while the code polls every 100 ms for the fault line to
        // come up, bounded by the board's timeout.
        octopus.ExecWithWaitForTimeout(command) {
            while (!interactor.GPIOMediator.GetPowerFault(port)) delay(100L)
        }
    } else {
        scAndElectricModel.ShowDialog("Place short circuit on ${rail}V rail")
        scAndElectricModel.WaitForResume(interactor)

        Helper.ThreadSleep(SC_WAITING_TIME)
    }

    // From here on the short is placed, so a failure removes it before MakeSC returns.
    val removeSC = { RemoveSC(interactor, subLog, port, rail, scAndElectricModel); false }

    if (IsCheckStoppedOrSkipped(interactor, subLog, port, rail)) return removeSC()

    if (CheckShortCircuitOnPorts(interactor, subLog, port)) return removeSC()

    // A missing fault fails at once with an octopus. Manually, it waits 1 s, powers the port on
    // again and checks again, repeating until the fault appears or a skip or stop arrives.
    while (!interactor.GPIOMediator.GetPowerFault(port)) {
        subLog.AddRow(LogRow("Current SC state: Inactive on current port", LogType.Error))

        if (octopus != null) {
            subLog.AddRow(LogRow("Octopus timed out. Invalid SC state.", LogType.Error))
            return removeSC()
        }

        Helper.ThreadSleep(1000L)

        if (IsCheckStoppedOrSkipped(interactor, subLog, port, rail)) return removeSC()

        SetPower(port, true, interactor, subLog)

        Helper.ThreadSleep(SC_WAITING_TIME)

        if (CheckShortCircuitOnPorts(interactor, subLog, port)) return removeSC()
    }

    subLog.AddRow(LogRow("SC signal is active", LogType.Info))

    return true
}

/**
 * Logs the offending ports as one row of their enum names, each followed by a space, for example
 * "SATA2 SATA5 ".
 */
private fun LogIncorrectSCStatusOnPorts(
    badPorts: List<NameId.PortId>,
    subLog: SubLogContainer
) {
    var badPortsNames = StringBuffer("")

    badPorts.forEach { badPortsNames.append("$it ") }

    subLog.AddRow(LogRow("Current SC state: Active on such ports:", LogType.Error))
    subLog.AddRow(LogRow(badPortsNames.toString(), LogType.Error))
}

/**
 * Returns true and logs the ports when any port in GetPortsGroup other than excludePort reports a
 * power fault. Without an octopus only the six current-measure ports are scanned.
 */
private fun CheckShortCircuitOnPorts(
    interactor: ICheckInteractor,
    subLog: SubLogContainer,
    excludePort: NameId.PortId? = null
): Boolean {

    val portsWithSC = GetPortsGroup(interactor.octopus).filter { it != excludePort }
        .filter { interactor.GPIOMediator.GetPowerFault(it) }

    if (portsWithSC.isNotEmpty()) {
        LogIncorrectSCStatusOnPorts(portsWithSC, subLog)
        return true
    }

    return false
}

/**
 * Ports without IsPowerSupported are left as they are.
 */
private fun RemovePowerFromPortLine(
    interactor: ICheckInteractor,
    linePort: List<NameId.PortId>
) {
    linePort.filter { it.IsPowerSupported }.forEach { interactor.GPIOMediator.SetPower(it, false) }
}

/**
 * Only the port-skip and short-circuit-skip flags are reset here. The whole-check skip flag is not
 * touched, so it stays in effect for later ports.
 */
private fun SetDefaultSettingOnPort(
    interactor: ICheckInteractor,
    subLog: SubLogContainer,
    scAndElectricModel: SCAndElectricModel,
    port: NameId.PortId
) {
    scAndElectricModel.IsSkippedPort.set(false)
    scAndElectricModel.IsSkippedSC.set(false)

    RemovePowerFromPortLine(interactor, portsWithCurrentMeasure)

    subLog.AddRow(LogRow("Start Check port ${port.ToStringUI()}", LogType.Info))
}

private fun IsSkippedPort(interactor: ICheckInteractor) : Boolean {
    return interactor.SCAndElectricModel.IsSkippedPort.get()
}

/**
 * An operator stop counts as a check skip, so every skip check also ends on a stop.
 */
private fun IsSkippedCheck(interactor: ICheckInteractor) : Boolean {
    return interactor.SCAndElectricModel.IsSkippedCheck.get() || interactor.IsStopped
}

/**
 * Also true when the port offers no SC octopus load, so such ports never get a short placed. The
 * skip is logged in either case.
 */
private fun IsSkippedSC(interactor: ICheckInteractor, subLog: SubLogContainer, port: NameId.PortId, rail: PowerRail) : Boolean {
    // Если не запросили пропуск SC И ЕСТЬ Версия с SC
    if (!interactor.SCAndElectricModel.IsSkippedSC.get() && OctoLoad.availableForPort(port).contains(OctoLoad.SC))
        return false

    subLog.AddRow(LogRow("Skipped check short circuit on ${port} ${rail}V line", LogType.Info))

    return true
}

/**
 * A port skip counts only while the whole check is not being skipped. In that case
 * isCheckSkippedLogged handles it and ends the loop.
 */
private fun isPortSkippedLogged(
    interactor: CheckInteractor,
    subLog: SubLogContainer,
    port: NameId.PortId,
    parentRowWithSubItems: LogRow,
    result: Ref.ObjectRef<CheckResult>,
) : Boolean {

    if (IsSkippedPort(interactor) && !IsSkippedCheck(interactor)) {
        AddSkippedPortToLog(
            subLog, port, parentRowWithSubItems
        )

        result.element = CheckResult.Stopped
        return true
    }
    return false
}

/**
 * Sets the shared result to Stopped and closes the port's sublog. The caller breaks out of the
 * port loop when this returns true.
 */
private fun isCheckSkippedLogged(
    interactor: CheckInteractor,
    subLog: SubLogContainer,
    parentRowWithSubItems: LogRow,
    result: Ref.ObjectRef<CheckResult>,
) : Boolean {

    if (IsSkippedCheck(interactor)) {
        AddSkippedCheckToLog(interactor, subLog, parentRowWithSubItems)

        result.element = CheckResult.Stopped
        return true
    }
    return false
}
