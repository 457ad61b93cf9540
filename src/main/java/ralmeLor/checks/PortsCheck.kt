/*
 * Runs hardware port checks: each port's drive is powered up and identified, its name is compared
 * with the configured one, and its read and write speed is measured against minimum values.
 * PortsCheck loops over the ports that have no result yet. Ports come from a selection dialog, or
 * all remaining ones when interactor.octopus is set. Each group goes to RunCheckForGroup, which
 * starts one coroutine per port. Those run CheckSinglePort for ordinary ports and
 * CheckUtilitySinglePort for the IDE check over USB-C. Each port has its own
 * SinglePortCheckContext, which carries its stop flag, settings and logging, and builds the port's
 * final result.
 */
package ralmeLor.checks

import Common.AtolaLogger
import Common.Block
import Common.Enums.DiskResult
import Common.Helper
import com.google.common.base.Stopwatch
import common.ElapsedMS
import coroutines.IOContext
import drives.nvme.FormatNvmeMode
import drives.nvme.NvmeDisk
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import ralmeLor.GetString
import ralmeLor.checks.dataModels.IdentifyDeviceResult
import ralmeLor.checks.dataModels.SinglePortCheckContext
import ralmeLor.common.IPort
import ralmeLor.common.NameId
import ralmeLor.common.PortType
import ralmeLor.common.USBCWriteChannel
import ralmeLor.progress.CheckResult
import ralmeLor.progress.ICheckInteractor
import ralmeLor.progress.dialog.DialogButton
import ralmeLor.progress.dialog.DialogType
import ralmeLor.progress.dialog.PortsSelectionAnswer
import ralmeLor.usb.TypeCUtilityPortsController
import ralmeLor.usb.UsbCUtilityDevice

/**
 * Gives whole megabytes per second: bytes per millisecond divided by 1000. Example: 2,000,000
 * sectors of 512 bytes in 10,000 ms is 102,400 bytes/ms, which becomes 102.
 */
private fun CalculateSpeed(millis: Long, processedSectors: Long, sectorSize: Int): Int {
    val bytesPerMs = processedSectors * sectorSize / millis
    return (bytesPerMs / 1000).toInt()
}

/**
 * Repeats the operation on consecutive blocks for readWriteDuration seconds per attempt and
 * returns the mean speed. Any failed block ends the whole measurement at once with Error and speed
 * 0.
 */
private fun MeasureDeviceOperationSpeed(
    port: IPort,
    checkContext: SinglePortCheckContext,
    attemptFinishMessageKey: String,
    operationErrorMessageKey: String,
    operation: (IPort, Block) -> DiskResult
): Pair<CheckResult, Int> {
    // The first attempt is measured and logged but left out of the average, so the result is the
    // mean of attempts 2 to 4.
    val speedCheckAttemptsCount = 4;

    val resultSpeeds = mutableListOf<Int>();
    // A stop skips the rest of the attempts. If every attempt is skipped, the empty list averages
    // to NaN, and toInt turns that into 0.
    for (currentAttempt in 1..speedCheckAttemptsCount) {
        if (checkContext.IsStopped)
            continue;

        var processedSectorCount = 0L
        var nextBlock = Block(0, 4096)
        val stopwatch = Stopwatch.createStarted()
        // readWriteDuration is in seconds, while the stopwatch is read in milliseconds.
        val timeoutMs = checkContext.readWriteDuration * 1000

        while (!checkContext.IsStopped) {
            // The deadline is checked only between operations, so an attempt can overrun by the
            // length of one block operation.
            if (stopwatch.ElapsedMS() >= timeoutMs)
                break
            val result = operation(port, nextBlock)
            if (result == DiskResult.Ok) {
                // Only successful blocks count toward the sector total, and the walk moves on with
                // Block.Next from the starting Block(0, 4096).
                processedSectorCount += nextBlock.Count()
                nextBlock = Block.Next(nextBlock)
            } else {
                // The logged range is the first and last LBA of the block that failed.
                checkContext.LogError(operationErrorMessageKey, nextBlock.LBA(), nextBlock.LastLBA())
                return Pair(CheckResult.Error, 0);
            }
        }

        // An attempt interrupted by a stop gets no speed, so partial timings never reach the
        // average.
        if (!checkContext.IsStopped) {
            val speed = CalculateSpeed(stopwatch.ElapsedMS(), processedSectorCount, port.device.sectorSize.toInt())
            if(currentAttempt>1)
                resultSpeeds.add(speed);
            checkContext.LogInfo(attemptFinishMessageKey, currentAttempt, speed)
        }
    }

    return Pair(CheckResult.Success, resultSpeeds.average().toInt());
}

/**
 * Measures read speed and maps the outcome to a SpeedCheckResult. A stop wins over everything
 * else, and a read error interrupts the whole context. A speed below expectedSpeed is logged as an
 * error only when isSpeedCheckFinal is true; otherwise it is logged as info because another round
 * may follow.
 */
private fun PerformReadCheck(
    port: IPort, expectedSpeed: Int, checkContext: SinglePortCheckContext, isSpeedCheckFinal: Boolean
): SpeedCheckResult {
    checkContext.LogInfo("StartingReading")
    val measureSpeedResult = MeasureDeviceOperationSpeed(
        port,
        checkContext,
        "ReadingAttemptSpeed",
        "ErrorReadingBlock",
        { port, block ->
            port.ReadSectors(block)
        })

    val result = measureSpeedResult.first;
    val finalSpeed = measureSpeedResult.second;

    // Checked before the error branch, so a stop during measuring reports Stopped rather than a
    // speed failure.
    if (checkContext.IsStopped)
        return SpeedCheckResult(CheckResult.Stopped, false);

    if (result == CheckResult.Error) {
        checkContext.Interrupt("InterruptedDueToReadError")
        return SpeedCheckResult(CheckResult.Error, false)
    } else {
        if (finalSpeed < expectedSpeed) {
            if (isSpeedCheckFinal)
                checkContext.LogError(
                    "ReadSpeedError", finalSpeed, expectedSpeed)
            else
                checkContext.LogInfo("ReadSpeedError", finalSpeed, expectedSpeed)
            // The second value true marks that the speed check itself ran, unlike the error and
            // stop paths, which return false.
            return SpeedCheckResult(CheckResult.Error, true)
        } else {
            checkContext.LogSuccessRow("ReadSpeed", finalSpeed)
            return SpeedCheckResult(CheckResult.Success, true)
        }
    }
}

/**
 * Write counterpart of PerformReadCheck: it writes one buffer of pattern data over and over and
 * classifies the measured speed the same way.
 */
private fun PerformWriteCheck(
    port: IPort, expectedSpeed: Int, checkContext: SinglePortCheckContext, isSpeedCheckFinal: Boolean
): SpeedCheckResult {
    checkContext.LogInfo("StartingWriting")
    Helper.ThreadSleep(1000)

    // The buffer is captured by the lambda and released only after all attempts finish, so every
    // write reuses the same data.
    val buffer = port.AllocateBuffer();
    Helper.FillByteBufferWithPattern(buffer.Buffer(), "0xFF", 8 * 512, 512)
    val measureSpeedResult = MeasureDeviceOperationSpeed(
        port,
        checkContext,
        "WritingAttemptSpeed",
        "ErrorWritingBlock",
        { port, block ->
            if(block.CountAsInt()>4*1024)
                DiskResult.Error;
            else
                port.WriteSectors(block, buffer)
        })

    port.FreeBuffer(buffer)
    val result = measureSpeedResult.first
    val finalSpeed = measureSpeedResult.second

    if (checkContext.IsStopped)
        return SpeedCheckResult(CheckResult.Stopped, false);

    if (result == CheckResult.Error) {
        checkContext.Interrupt("InterruptedDueToWriteError")
        return SpeedCheckResult(CheckResult.Error, false)
    } else {
        if (finalSpeed < expectedSpeed) {
            if (isSpeedCheckFinal)
                checkContext.LogError("WriteSpeedError", finalSpeed, expectedSpeed)
            else
                checkContext.LogInfo("WriteSpeedError", finalSpeed, expectedSpeed)
            return SpeedCheckResult(CheckResult.Error, true)
        } else {
            checkContext.LogSuccessRow("WriteSpeed", finalSpeed)
            return SpeedCheckResult(CheckResult.Success, true)
        }
    }
}

/**
 * Total time WaitForDevice keeps retrying. Each single WaitReady call gets half of it.
 */
private const val WAIT_READY_TIMEOUT = 30_000

/**
 * Returns true only once WaitReady reports Ok. It returns false after 30 seconds or on a stop.
 * Example: two WaitReady calls that each run their full 15,000 ms use up the budget, and the loop
 * ends with false.
 */
private fun WaitForDevice(port: IPort, isStopped: () -> Boolean): Boolean {
    val stopwatch = Stopwatch.createStarted();
    var result = false;
    while (true) {
        if (stopwatch.ElapsedMS() >= WAIT_READY_TIMEOUT)
            break;
        if (isStopped())
            break;
        val waitReadyResult = port.WaitReady(WAIT_READY_TIMEOUT / 2)
        if (waitReadyResult == DiskResult.Ok) {
            result = true;
            break;
        }
        // Only IDE ports are reset between failed waits; other ports simply call WaitReady again.
        if (port.id == NameId.PortId.IDE)
            port.Reset();
    }

    return result;
}

/**
 * Powers the port on, waits for readiness, then identifies the drive. The result records which
 * stage failed, or that a stop came. A stop is checked again after identification because that
 * call can take up to 30 seconds.
 */
fun IdentifyDevice(port: IPort, IsStopped: () -> Boolean): IdentifyDeviceResult {
    val IDENTIFICATION_TIMEOUT = 30_000;

    port.SwitchPower(true)

    val waitReadyResult = WaitForDevice(port, IsStopped);
    if (!waitReadyResult)
        // Ports other than EXT report the failed wait straight away, with no device attached.
        if (port.id != NameId.PortId.EXT)
            return IdentifyDeviceResult(waitReadyResult = waitReadyResult)
        else {
            val result = port.IdentifyDevice(IDENTIFICATION_TIMEOUT);

            // WaitReady may fail on this port while IdentifyDevice still succeeds,
            // so a successful identify counts as a detected device
            if (result == DiskResult.Ok)
                return IdentifyDeviceResult(device = port.device)
            else
                return IdentifyDeviceResult(waitReadyResult = waitReadyResult)
        }

    // The power was already switched on here, so the caller still has to power down on this path.
    if (IsStopped())
        return IdentifyDeviceResult(IsStopped = true)

    val identifyResult = port.IdentifyDevice(IDENTIFICATION_TIMEOUT)

    if (IsStopped())
        return IdentifyDeviceResult(IsStopped = true, device = port.device)

    if (identifyResult != DiskResult.Ok)
        return IdentifyDeviceResult(identifyResult = identifyResult, device = port.device);

    return IdentifyDeviceResult(device = port.device)
}

/**
 * Checks one port in a fixed order: port lookup, settings, write protection, identification, name
 * match, then the read and write checks. After that comes an optional NVMe format and a second
 * round of measurement. The context builds the result from what was logged.
 */
private suspend fun CheckSinglePort(checkContext: SinglePortCheckContext): CheckResult {
    if (checkContext.IsStopped) {
        return checkContext.BuildResult();
    }

    val portType = checkContext.location.type;
    // IDE is looked up by its fixed port id; every other port type is looked up by the context's
    // location.
    val port = if (checkContext.location.type == PortType.IDE)
        checkContext.interactor.controllersContainer.GetPort(NameId.PortId.IDE) else
        checkContext.interactor.controllersContainer.GetPort(checkContext.location)
    if (port == null) {
        checkContext.LogError("FailedToInitializeController", portType.name)
        if (portType == PortType.EXT)
            checkContext.LogError("RestartUnitWithExtension")
        return checkContext.BuildResult();
    }

    val settings = checkContext.portSettings;
    if (settings == null) {
        return checkContext.BuildErrorResult("PortSettingsNotSpecified")
    }

    // A source port cannot be write-tested while the write-protection switch is on, so the check
    // ends as Error before powering anything.
    if (port.id.IsSource && checkContext.interactor.GPIOMediator.IsWriteProtectionEnabled) {
        checkContext.LogError("CannotPerformWriteCheckOnSource")
        return CheckResult.Error
    }

    try {
        val identifyResult = IdentifyDevice(port) { checkContext.IsStopped }
        if (identifyResult.IsStopped)
            return checkContext.BuildResult()

        if (!identifyResult.waitReadyResult)
            return checkContext.BuildDeviceIsNotDetectedErrorResult()

        if (identifyResult.identifyResult != DiskResult.Ok)
            return checkContext.BuildErrorResult("IdentifyDeviceFailed");

        // A null device also fails this comparison unless exceptedName is null.
        if (identifyResult.device?.name != settings.exceptedName)
            return checkContext.BuildErrorResult("NotExeptedDeviceWasFound")

        checkContext.LogInfo("IdentifiedDevice", identifyResult.device!!.name)

        val disk = port.disk;

        val isNvmeWithFormatNvm = disk is NvmeDisk && disk.controllerData.hasFormatNvm;
        // NVMe drives that support Format NVM get a second chance, so their first-round speed
        // failures are not final.
        val isSpeedCheckFinal = !isNvmeWithFormatNvm;

        val readCheckResult = PerformReadCheck(port, settings.minReadSpeed, checkContext, isSpeedCheckFinal)
        val writeCheckResult = PerformWriteCheck(port, settings.minWriteSpeed, checkContext, isSpeedCheckFinal)

        // an NVMe drive that failed the speed check is erased with Format NVM and measured once more
        var isFormatNvmPerformedSuccessfully = false;
        // The retry runs only when the read or the write speed check fails.
        if (isNvmeWithFormatNvm)
            if (readCheckResult.HasSpeedCheckFailed() || writeCheckResult.HasSpeedCheckFailed()) {
                checkContext.LogInfo("PerformNvmFormat", FORMAT_NVM_DELAY_MS / 1000)
                // Any exception from FormatNVM counts as a failed format, because getOrDefault
                // turns it into false.
                isFormatNvmPerformedSuccessfully = kotlin.runCatching {
                    disk.FormatNVM(FormatNvmeMode.UserDataErase).OK();
                }.getOrDefault(false)

                if (!isFormatNvmPerformedSuccessfully) {
                    checkContext.LogError("FailedToPerformNvmFormat")
                    checkContext.LogError("SpeedTestAttempt2WillNotStart");
                } else {
                    // Waits 10 seconds after a successful format before measuring again.
                    delay(FORMAT_NVM_DELAY_MS)
                }
            }

        if (isFormatNvmPerformedSuccessfully) {
            checkContext.LogInfo("SpeedTestAttempt2")
            val readResult = PerformReadCheck(port, settings.minReadSpeed, checkContext, true)
            val writeResult = PerformWriteCheck(port, settings.minWriteSpeed, checkContext, true)
        }

        if (identifyResult.device?.name != settings.exceptedName)
            return checkContext.BuildErrorResult("NotExeptedDeviceWasFound")
        else
            return checkContext.BuildResult()
    } catch (ex: Throwable) {
        AtolaLogger.Write(ex);
        return checkContext.BuildErrorResult(ex.toString())
    } finally {
        // Runs on every exit from the try block, including early returns and exceptions, so the
        // drive is always powered down after identification starts.
        port.SafePowerDown(false)
    }
}

/**
 * Checks a group of ports in parallel and returns one result per port. If checkUsbPluggedIn is
 * true, USB ports may be checked again once, and their new results replace the first ones.
 */
@DelicateCoroutinesApi
suspend fun RunCheckForGroup(
    ports: Iterable<NameId.PortId>, interactor: ICheckInteractor, checkUsbPluggedIn: Boolean
): Map<NameId.PortId, CheckResult> {

    if (interactor.GPIOMediator.IsWriteProtectionEnabled) {
        val answer = interactor.ShowDialog(DialogType.Info, GetString("PortsCheck.WriteProterctionIsOn"))

        // Polls every 100 ms until the protection switch is off, the check is stopped, or the user
        // answers the dialog.
        while (interactor.GPIOMediator.IsWriteProtectionEnabled && !interactor.IsStopped && !answer.answer.isCompleted) {
            delay(100)
        }

        // Failures while cancelling or closing the dialog are ignored, so cleanup cannot end the
        // check.
        runCatching {
            answer.answer.cancel();
            interactor.CloseDialogAndClearAnswer();
        }

        if (interactor.IsStopped)
            return ports.associateWith { CheckResult.Stopped }
    }

    // log the group of ports being checked when there is more than one
    if(ports.count()>1)
        interactor.LogInfo("CheckingPorts", ports.joinToString { it -> it.portName })

    // Contexts are built before the coroutines start so that CheckUsbPluggedInAndRetry can later
    // read IsDeviceDetected from them.
    val portToContext = ports.associateWith({ it -> SinglePortCheckContext.Create(it, interactor) })
    val portToDeferred = ports.associateWith({ it ->
        val singlePortContext = portToContext[it]!!;
        // Each port runs in its own coroutine on IOContext, so blocking drive I/O on one port does
        // not hold up the others.
        GlobalScope.async(IOContext) {
                // With octopus present, the IDE port is tested through the USB-C utility path
                // instead of the IDE controller.
                val isIdeCheckToBePerformedByUsbC = singlePortContext.location==NameId.PortId.IDE && interactor.octopus!=null;
                if(isIdeCheckToBePerformedByUsbC)
                    IDEUsbCDataCheck(singlePortContext)
                else
                    CheckSinglePort(singlePortContext)
            }
    }
    )
    // Awaits the coroutines one after another; they keep running in parallel, so the total time is
    // set by the slowest port.
    val portsToResult = portToDeferred.mapValues { runBlocking { it.value.await() } }.toMutableMap()

    if (checkUsbPluggedIn) {
        val usbCheckRetryResult = CheckUsbPluggedInAndRetry(interactor, portToContext);
        portsToResult.putAll(usbCheckRetryResult);
    }

    return portsToResult;
}

/**
 * When none of the group's USB ports detected a device, asks the user to plug devices in and
 * reruns only the USB ports. The rerun passes false, so this retry happens at most once. On an
 * empty USB map, none() is true, so the dialog would still appear.
 */
@DelicateCoroutinesApi
private suspend fun CheckUsbPluggedInAndRetry(
    interactor: ICheckInteractor,
    portToContext: Map<NameId.PortId, SinglePortCheckContext>
): Map<NameId.PortId, CheckResult> {
    val usbPorts = portToContext.filterKeys { it -> it.type == PortType.USB }
    val noneDetected = usbPorts.values.none { it.IsDeviceDetected }

    if (noneDetected) {
        val dialog =
            interactor.ShowDialog(
                DialogType.InfoWithStopButton,
                "USB devices are not detected. Please check that you plugged them in and press OK to retry test."
            )

        val res = dialog.WaitAnswer()
        // Any answer other than Yes keeps the first results by returning an empty map.
        if (res.clickedButton == DialogButton.Yes)
            return RunCheckForGroup(usbPorts.keys, interactor, false)
    }
    return emptyMap()
}

/**
 * Pause after a successful Format NVM before the second speed round; it is logged in seconds.
 */
private const val FORMAT_NVM_DELAY_MS = 10_000L

/**
 * Turns the dialog's untyped result into port ids. Entries that are not strings, and names
 * fromString cannot map, are dropped, and a missing result gives an empty list.
 */
private suspend fun ShowPortSelectionDialog(
    interactor: ICheckInteractor,
    availablePorts: Iterable<NameId.PortId>
): PortsSelectionAnswer {
    val dialog = interactor.ShowDialog(DialogType.PortsSelection, null, availablePorts)
    val answer = dialog.WaitAnswer()

    val selectedPorts = (answer.specificResult as? Iterable<*>)
        ?.mapNotNull { it as? String }
        ?.mapNotNull { NameId.PortId.fromString(it) }
        ?: emptyList<NameId.PortId>()

    return PortsSelectionAnswer(answer.clickedButton, selectedPorts)
}

/**
 * Repeats port groups until every port in portsWithoutEXTPata has a result, the user stops, or a
 * selection comes back empty. It then joins all the results into one CheckResult.
 */
@DelicateCoroutinesApi
suspend fun PortsCheck(interactor: ICheckInteractor): CheckResult {

    val portsResults = mutableMapOf<NameId.PortId, CheckResult>();
    var iterationNumber = 0;

    while (true) {
        val ports: Iterable<NameId.PortId>;
        // The loop ends once the number of results equals the number of ports. A port checked
        // again in a later group overwrites its earlier entry.
        if (interactor.IsStopped || portsResults.size == NameId.PortId.portsWithoutEXTPata.toList().size) {
            break;
        }
        iterationNumber++;
        val notCheckedPorts = NameId.PortId.portsWithoutEXTPata.toList() - portsResults.keys;
        
        interactor.octopus?.HddPassThrough()
        
        // With octopus present, all unchecked ports run in one group without asking the user.
        if (interactor.octopus != null)
            ports = notCheckedPorts;
        else {
            val answer = ShowPortSelectionDialog(interactor, notCheckedPorts);
            // Stopping from the dialog returns Stopped at once, discarding the results already
            // collected.
            if (answer.clickedButton == DialogButton.StopCheck) {
                interactor.LogInfo("PortsCheckStopped")
                return CheckResult.Stopped;
            }

            ports = answer.selectedPorts
        }

        val portsToCheck = ports.toList()
        // An empty selection ends the loop, and the results of earlier iterations are joined.
        if (portsToCheck.isEmpty()) {
            break;
        }

        // The USB retry is enabled only when the chosen group contains at least one USB port.
        val isUsbCheck = portsToCheck.any { it -> it.type == PortType.USB }
        val group = RunCheckForGroup(portsToCheck, interactor, isUsbCheck)

        interactor.octopus?.Clear()

        portsResults += group;
    }

    if (interactor.IsStopped)
        return CheckResult.Stopped

    return CheckResult.Join(portsResults.values);
}
/**
 * Returns Error only when there is neither an octopus nor a USB-C utility device; otherwise it
 * runs the utility check.
 */
private fun IDEUsbCDataCheck(context: SinglePortCheckContext): CheckResult {
    val usbcDevice = TypeCUtilityPortsController.IdentifyUsbUtilityDevice()
    if (context.interactor.octopus==null && usbcDevice==null)
        return CheckResult.Error;
    else {
        return CheckUtilitySinglePort(context);
    }
}

/**
 * Same order as CheckSinglePort, but for a USB-C utility device found by
 * TypeCUtilityPortsController. The device is matched by its label, and no power switching is done.
 */
fun CheckUtilitySinglePort(checkContext: SinglePortCheckContext): CheckResult {
    if (checkContext.IsStopped) {
        return checkContext.BuildResult();
    }

    val settings = checkContext.portSettings;
    if (settings == null) {
        return checkContext.BuildErrorResult("PortSettingsNotSpecified")
    }

    try {
        val device = TypeCUtilityPortsController.IdentifyUsbUtilityDevice();

        if (checkContext.IsStopped)
            return checkContext.BuildResult()

        if (device == null)
            return checkContext.BuildErrorResult("IdentifyDeviceFailed");

        if (device.label != settings.exceptedName)
            return checkContext.BuildErrorResult("NotExeptedDeviceWasFound")

        checkContext.LogInfo("IdentifiedDevice",device.label);

        // Return values are not used; the final result comes from checkContext.BuildResult after
        // both checks have logged.
        CheckRead(device, checkContext, settings.minReadSpeed)
        CheckWrite(device, checkContext, settings.minWriteSpeed)

        return checkContext.BuildResult();
    } catch (t: Throwable) {
        return checkContext.BuildErrorResult(t.toString());
    }
}

private fun CheckRead(
    device: UsbCUtilityDevice,
    checkContext: SinglePortCheckContext,
    expectedSpeed: Int
): CheckResult {
    checkContext.LogInfo("StartingReading")

    // The device path is opened read-only, and use closes the channel even if measuring throws. A
    // read that returns -1 at the end of the device counts as an error in MeasureOperationSpeed.
    val measureSpeedResult = RandomAccessFile(device.devPath, "r").channel.use { channel ->
        MeasureOperationSpeed(
            checkContext,
            "ReadingAttemptSpeed",
            "ErrorReadingBlock",
            { channel.read(it) })
    }

    val result = measureSpeedResult.first;
    val finalSpeed = measureSpeedResult.second;

    if (checkContext.IsStopped)
        return CheckResult.Stopped;

    if (result == CheckResult.Error) {
        checkContext.Interrupt("InterruptedDueToReadError");
        return CheckResult.Error;
    } else {
        if (finalSpeed < expectedSpeed) {
            checkContext.LogError("ReadSpeedError", finalSpeed, expectedSpeed)
            return CheckResult.Error;
        } else {
            checkContext.LogSuccessRow("ReadSpeed", finalSpeed)
            return CheckResult.Success;
        }
    }
}

private fun CheckWrite(
    device: UsbCUtilityDevice,
    checkContext: SinglePortCheckContext,
    expectedSpeed: Int
): CheckResult {
    checkContext.LogInfo("StartingWriting")

    // USBCWriteChannel is closed by use after measuring, whether it succeeds or fails.
    val measureSpeedResult = USBCWriteChannel(device.devPath).use() { channel ->
        MeasureOperationSpeed(
            checkContext, "WritingAttemptSpeed", "ErrorWritingBlock", { channel.write(it) })
    }

    val result = measureSpeedResult.first
    val finalSpeed = measureSpeedResult.second

    if (checkContext.IsStopped)
        return CheckResult.Stopped;

    if (result == CheckResult.Error) {
        checkContext.Interrupt("InterruptedDueToWriteError");
        return CheckResult.Error;
    } else {
        if (finalSpeed < expectedSpeed) {
            checkContext.LogError("WriteSpeedError", finalSpeed, expectedSpeed)
            return CheckResult.Error;
        } else {
            checkContext.LogSuccessRow("WriteSpeed", finalSpeed)
            return CheckResult.Success;
        }
    }
}

/**
 * Byte-based version of MeasureDeviceOperationSpeed: each call reads into or writes from one 32 MB
 * direct buffer. It also makes four attempts and drops the first from the average. A negative
 * count or any exception ends the measurement with Error and speed 0.
 */
private fun MeasureOperationSpeed(
    checkContext: SinglePortCheckContext,
    attemptFinishMessageKey: String,
    operationErrorMessageKey: String,
    operation: (ByteBuffer)->Int
): Pair<CheckResult, Int> {
    val speedCheckAttemptsCount = 4
    // 65528 sectors of 512 bytes
    val bufferSize = 33550336
    val buffer = ByteBuffer.allocateDirect(bufferSize);
    Helper.FillByteBufferWithPattern(buffer, "0xFF", (bufferSize / 512).toLong(), 512)
    val resultSpeeds = mutableListOf<Long>();
    for (currentAttempt in 1 until speedCheckAttemptsCount + 1) {
        if (checkContext.IsStopped)
            break

        var processedBytes = 0L
        val stopwatch = Stopwatch.createStarted()
        val timeoutMs = checkContext.readWriteDuration * 1000

        while (!checkContext.IsStopped) {
            if (stopwatch.ElapsedMS() >= timeoutMs)
                break


            try {
                var readCount = operation(buffer)

                if (readCount < 0) {
                    checkContext.LogError(
                        operationErrorMessageKey, processedBytes, processedBytes + bufferSize)
                    return Pair(CheckResult.Error, 0)
                } else {
                    processedBytes += readCount;
                    // clear() resets the position and limit, so each call covers the whole buffer
                    // again.
                    buffer.clear()
                }
            } catch (t: Throwable) {
                // The logged range is in bytes: from the bytes done so far to that value plus one
                // buffer size.
                checkContext.LogError(
                    operationErrorMessageKey, processedBytes, processedBytes + bufferSize)
                return Pair(CheckResult.Error, 0)
            }
        }

        // Unlike the block-based version, a stop ends the attempts loop at once instead of
        // skipping attempts one by one.
        if (checkContext.IsStopped)
            break

        // Bytes per millisecond divided by 1000 gives megabytes per second. Example: 1,000,000,000
        // bytes in 10,000 ms gives 100.
        val speed = processedBytes / stopwatch.ElapsedMS() / 1000;
        if (currentAttempt > 1)
            resultSpeeds.add(speed);
        checkContext.LogInfo(attemptFinishMessageKey, currentAttempt, speed)
    }
    return Pair(CheckResult.Success, resultSpeeds.average().toInt())
}
