/*
 * RalmeLor serves a self-diagnosis unit over HTTP. CreateRalmeLorRouter maps routes to methods
 * that start and stop a diagnostic run, read its progress, log and result, drive the LEDs, display
 * and current meter through GPIO, switch octopus mode, and power ports for one-off identify,
 * sector-read and NVMe format jobs. Arguments arrive as JSON, either in a POST body or in the
 * "param" query parameter, and are decoded with __Gson; SendResponse encodes every answer as JSON.
 * A run belongs to the RalmeLorContext kept in __CurrentDiagnosticClient, and its result lands in
 * __LastRalmeLorResult when it finishes, so run-related routes give empty or default answers
 * before the first start. Manual loads and identifications share the octopus board, and each of
 * them puts the board back to HDD pass-through only when its own bookkeeping shows no remaining
 * user.
 */
package ralmeLor

import Common.AtolaLogger
import Common.Block
import Common.Buffers.CopyBufferManager
import Common.Enums.DiskResult
import Common.Helper

import com.google.gson.Gson
import com.google.gson.GsonBuilder

import coroutines.getIOContext

import drives.nvme.FormatNvmeMode
import drives.nvme.NvmeDisk

import io.vertx.core.Vertx
import io.vertx.core.http.HttpMethod
import io.vertx.ext.web.Router
import io.vertx.ext.web.RoutingContext
import io.vertx.ext.web.handler.StaticHandler

import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield

import ralmeLor.checks.IdentifyDevice
import ralmeLor.checks.MPrimeHelper
import ralmeLor.clientDataModels.CtlPageData
import ralmeLor.clientDataModels.DisplayCommand
import ralmeLor.clientDataModels.GetSubLogDataParams
import ralmeLor.clientDataModels.Led
import ralmeLor.clientDataModels.LogData
import ralmeLor.clientDataModels.LogRowWithSubItemsJsonSerializer
import ralmeLor.clientDataModels.ManualLoadResponse
import ralmeLor.clientDataModels.ManualPortLoad
import ralmeLor.clientDataModels.PortMeasure
import ralmeLor.clientDataModels.PortPower
import ralmeLor.clientDataModels.ReadSectorModel
import ralmeLor.clientDataModels.SCAndElectricWaitStatus
import ralmeLor.clientDataModels.RalmeLorResult
import ralmeLor.clientDataModels.RalmeLorResultJsonSerializer
import ralmeLor.clientDataModels.UpdateCTLSeconds
import ralmeLor.common.IControllersContainer
import ralmeLor.common.IGpio
import ralmeLor.common.IUnitImplementation
import ralmeLor.common.IUnitNetwork
import ralmeLor.common.NameId
import ralmeLor.common.NameIdJsonAdapter
import ralmeLor.common.PortType
import ralmeLor.octopus.OctoBoard
import ralmeLor.octopus.OctoCommand
import ralmeLor.octopus.OctoLoad
import ralmeLor.progress.IRalmeLorClient
import ralmeLor.progress.RalmeLorContext
import ralmeLor.progress.dialog.DialogAnswer
import ralmeLor.progress.log.LogRowWithSubItems
import ralmeLor.progress.log.SubLogData
import ralmeLor.settings.RalmeLorSettings
import ralmeLor.usb.TypeCUtilityPortsController

/**
 * Holds the state behind the routes; UnitImplementation supplies GPIO, port controllers, network
 * and product version, which the private getters below read on each use.
 */
class RalmeLor(private val UnitImplementation: IUnitImplementation) {

    /**
     * Null until StartRalmeLor runs; each start replaces it without stopping the previous client
     * here.
     */
    private var __CurrentDiagnosticClient: IRalmeLorClient? = null
    /**
     * Written by a coroutine when the run's deferred result completes, so it keeps the previous
     * run's result until the new run ends.
     */
    private var __LastRalmeLorResult: RalmeLorResult? = null
    /**
     * Copy of the settings from the last start; /get-settings returns it and SetOctopusMode takes
     * the board timeout from it.
     */
    private var __Settings = RalmeLorSettings()
    /**
     * Non-null exactly while octopus mode is on; GetOctopusMode tests only this.
     */
    private var __Octopus: OctoBoard? = null
    /**
     * Counts identifications in progress so that the board leaves pass-through only when the last
     * one ends.
     */
    private val __IdentifyCounter = AtomicInteger(0)

    internal val octopus: OctoBoard?
        get() = __Octopus

    private val gpioMediator: IGpio
        get() = UnitImplementation.GPIO

    private val controllersContainer: IControllersContainer
        get() = UnitImplementation.controllers

    private val unitNetwork: IUnitNetwork
        get() = UnitImplementation.network

    /**
     * Shared by request decoding and response encoding, so field naming and the adapters below
     * apply in both directions.
     */
    internal val __Gson: Gson = GsonBuilder()
        // JSON field names start with a lowercase letter
        .setFieldNamingStrategy {
            // Lowercases only the first character, e.g. a field "IsTurnedOn" becomes "isTurnedOn";
            // the empty check avoids indexing into an empty name.
            val fieldName = it.name
            if (fieldName.isNotEmpty())
                "${fieldName[0].lowercase(Locale.getDefault())}${fieldName.substring(1)}"
            else fieldName
        }
        .registerTypeHierarchyAdapter(NameId::class.java, NameIdJsonAdapter())
        .registerTypeAdapter(LogRowWithSubItems::class.java, LogRowWithSubItemsJsonSerializer())
        .registerTypeAdapter(RalmeLorResult::class.java, RalmeLorResultJsonSerializer())
        .setPrettyPrinting()
        .create()

    @DelicateCoroutinesApi
    fun CreateRalmeLorRouter(vertx: Vertx): Router {
        val router = Router.router(vertx)
        // Registered asynchronously because identification powers a port and sleeps; the work runs
        // in a coroutine on the getIOContext context so the handler returns at once.
        RegisterAsyncGetRequestWithParam<NameId.PortId>(router, "/identify-device") { arg -> IdentifyDevice(arg) }
        router.route(HttpMethod.GET, "/get-settings").handler { context -> SendResponse(context, GetSettings()) }
        router.route(HttpMethod.GET, "/get-product-version").handler { context ->
            SendResponse(context, ProductVersion())
        }
        // The query parameter is decoded as a Boolean, e.g. param=true turns octopus mode on; the
        // answer is the mode actually reached.
        router.route(HttpMethod.GET, "/set-octopus-mode").handler { context ->
            MakeResult<Boolean>(context) { arg -> SetOctopusMode(arg) }
        }
        router.route(HttpMethod.GET, "/get-octopus-mode").handler { context -> SendResponse(context, GetOctopusMode()) }
        RegisterGetRequest(router, "/octopus-hdd-all") { octopus?.HddPassThrough() }
        RegisterGetRequest(router, "/octopus-clear") { octopus?.Clear() }
        RegisterGetRequestWithParam<GetSubLogDataParams>(router, "/get-result-sublog-data") { arg ->
            GetResultSubLogData(
                arg
            )
        }
        RegisterGetRequestWithParam<GetSubLogDataParams>(router, "/get-sublog-data") { arg -> GetSubLogData(arg) }
        RegisterGetRequestWithParam<Int>(router, "/get-progress-log") { arg -> GetLogItems(arg) }
        RegisterGetRequest(router, "/diagnose-progress") { FlushProgressData() }
        RegisterGetRequest(router, "/diagnose-result") { GetLastResult() }
        RegisterGetRequest(router, "/stop") { StopRalmeLor() }
        RegisterGetRequest(router, "/stop-current-check") { StopCurrentCheck() }
        RegisterPostRequest<RalmeLorSettings>(router, "/start") { arg -> StartRalmeLor(arg) }
        router.route(HttpMethod.GET, "/ctl/model").handler { context -> SendResponse(context, GetCtlDataModel()) }
        RegisterPostRequest<ManualPortLoad>(router, "/ctl/set-load-enable") { arg -> SetPortManualLoad(arg) }
        RegisterPostRequest<PortPower>(router, "/set-power") { arg -> SetPortPower(arg) }
        RegisterPostRequest<PortMeasure>(router, "/set-measure") { arg -> SetPortMeasureState(arg) }
        router.route(HttpMethod.GET, "/get-measured-on-port").handler { context ->
            SendResponse(
                context,
                ReadMeasureOnPort()
            )
        }
        router.route(HttpMethod.GET, "/get-ctl-measured-on-port").handler { context ->
            SendResponse(
                context,
                ReadCTLMeasureOnPort()
            )
        }
        RegisterPostRequest<UpdateCTLSeconds>(router, "/update-ctl-seconds") { arg -> UpdateCTLSeconds(arg) }
        RegisterGetRequest(router, "/ctl/get-measures-dump") { CTLGetMeasuresDump() }
        RegisterPostRequest<DialogAnswer>(router, "/set-dialog-answer") { arg -> SetDialogAnswer(arg) }
        RegisterPostRequest<Led>(router, "/set-led-state") { arg -> ChangeLedState(arg) }
        RegisterGetRequest(router, "/switch-led-task") { SwitchLedTask() }
        RegisterPostRequest<DisplayCommand>(router, "/display-set-text") { arg -> DisplaySetText(arg) }
        RegisterGetRequest(router, "/display-clear") { DisplayClear() }
        RegisterGetRequest(router, "/show-ip") { ShowIp() }
        RegisterGetRequest(router, "/skip-port") { SkipPort() }
        RegisterGetRequest(router, "/skip-check") { SkipCheck() }
        RegisterGetRequest(router, "/skip-short-circle") { SkipShortCircuit() }
        router.route(HttpMethod.GET, "/get-short-circuit-wait-status")
            .handler { context -> SendResponse(context, GetShortCircuitWaitStatus()) }
        // The resume happens before the reply, so the client is answered only after Resume has
        // returned.
        router.route(HttpMethod.GET, "/continue-short-circuit").handler { context ->
            ContinueShortCircuit()
            SendResponse(context, Unit)
        }
        router.route(HttpMethod.GET, "/port-name").handler { context ->
            SendResponse(
                context,
                GetSCAndElectricTestPortName()
            )
        }
        router.route(HttpMethod.GET, "/get-processor-stress-params").handler { context ->
            SendResponse(context, GetProcessorStressParams())
        }
        RegisterGetRequest(router, "/get-check-timeover") { IsCheckTimeOver() }
        router.route(HttpMethod.GET, "/format-nvm").handler { context -> SendResponse(context, FormatNvm()) }
        router.route(HttpMethod.GET, "/version-short").handler { context -> SendResponse(context, ShortProductVersion()) }
        RegisterPostRequest<ReadSectorModel>(router, "/read-sector") { arg -> ReadSector(arg) }
        // One handler serves the page routes and, registered last, every path no earlier route has
        // answered.
        val staticHandler = StaticHandler.create("assets/self-diagnose")
        router.route("/result").handler(staticHandler)
        router.route("/progress").handler(staticHandler)
        router.route("/wifi").handler(staticHandler)
        router.route("/ctl").handler(staticHandler)
        router.route("/regression").handler(staticHandler)
        router.route().handler(staticHandler)
        return router
    }

    internal fun SendResponse(context: RoutingContext, data: Any) {
        // Ends the response, so each handler must call this once and only once.
        context.response().putHeader("content-type", "application/json; charset=utf-8").end(__Gson.toJson(data))
    }

    /**
     * Waits for the whole body before decoding it as T; null or Unit results are sent as an empty
     * object, i.e. "{}".
     */
    private inline fun <reified T> RegisterPostRequest(router: Router, route: String, noinline action: (T) -> Any?) =
        router.route(HttpMethod.POST, route).handler { context ->
            context.request().bodyHandler { body ->
                val arg: T = __Gson.fromJson(body.toString(), T::class.java)
                val result = action(arg)
                if (result != null && result !is Unit)
                    SendResponse(context, result)
                else SendResponse(context, Any())
            }
        }


    /**
     * A null result is also replaced by an empty object, so every GET answers with JSON.
     */
    private fun RegisterGetRequest(router: Router, route: String, action: () -> Any?) =
        router.route(HttpMethod.GET, route).handler { context -> SendResponse(context, action() ?: Any()) }

    private inline fun <reified T> RegisterGetRequestWithParam(
        router: Router,
        route: String,
        noinline action: (T) -> Any?
    ) =
        router.route(HttpMethod.GET, route).handler { context ->
            MakeResult(
                context,
                action
            )
        }


    /**
     * The argument is the JSON text in the "param" query parameter, e.g. ?param=5 gives Int 5 for
     * /get-progress-log.
     */
    private inline fun <reified T> MakeResult(context: RoutingContext, action: (T) -> Any?) {
        val arg: T = __Gson.fromJson(context.request().getParam(PARAM), T::class.java)
        val result = action(arg)
        if (result != null && result !is Unit)
            SendResponse(context, result)
        else SendResponse(context, Any())
    }

    @DelicateCoroutinesApi
    private inline fun <reified T> RegisterAsyncGetRequestWithParam(
        router: Router,
        route: String,
        noinline action: (T) -> Any?
    ) = router.get(route).handler { context -> GlobalScope.launch(getIOContext()) { MakeResult(context, action) } }

    @DelicateCoroutinesApi
    internal fun StartRalmeLor(settings: RalmeLorSettings) {
        // The stored copy is what /get-settings reports, while the context gets the settings
        // object that was passed in.
        __Settings = settings.copy()
        val client = RalmeLorContext(settings, gpioMediator, controllersContainer, octopus, unitNetwork)
        __CurrentDiagnosticClient = client
        // Start returns a deferred result; awaiting it in a separate coroutine lets the /start
        // request return immediately.
        val futureResult = client.Start()
        GlobalScope.launch {
            __LastRalmeLorResult = futureResult.await()
        }
    }

    private fun StopRalmeLor() = __CurrentDiagnosticClient?.StopRalmeLor()
    private fun StopCurrentCheck() = __CurrentDiagnosticClient?.StopCurrentCheck()
    private fun FlushProgressData() = this.__CurrentDiagnosticClient?.GetProgressData()
    internal fun SetDialogAnswer(answer: DialogAnswer) = this.__CurrentDiagnosticClient?.SetDialogAnswer(answer)
    private fun GetLastResult() = this.__LastRalmeLorResult
    internal fun ChangeLedState(newState: Led) =
        this.gpioMediator.SetLedState(newState.location, newState.IsTurnedOn)

    /**
     * Toggles: sends the opposite of the current enabled flag.
     */
    private fun SwitchLedTask() = this.gpioMediator.SwitchLedTask(!this.gpioMediator.IsLedTaskEnabled)

    internal fun DisplaySetText(command: DisplayCommand) {
        val (line, text) = command
        // Monitoring is switched off before writing; only ShowIp turns it back on.
        this.gpioMediator.display.SwitchDisplayMonitoring(false)
        this.gpioMediator.display.ClearLine(line)
        this.gpioMediator.display.SetPosition((line * 64).toByte())
        this.gpioMediator.display.WriteText(text)
    }

    private fun DisplayClear() {
        this.gpioMediator.display.SwitchDisplayMonitoring(false)
        this.gpioMediator.display.Clear()
    }

    private fun ShowIp() {
        this.gpioMediator.display.SwitchDisplayMonitoring(true)
    }

    /**
     * Returns the device name or the localized failure text; it never throws out of here because
     * IdentifyDeviceName catches everything.
     */
    internal fun IdentifyDevice(portId: NameId.PortId): String {
        // The octopus stays in pass-through mode while identifications are running
        synchronized(__IdentifyCounter) {
            __IdentifyCounter.incrementAndGet()
            this.octopus?.HddPassThrough()
            // The 300 ms pause is taken inside the lock, so concurrent identifications pass this
            // step one at a time.
            Helper.ThreadSleep(300)
        }
        return try {
            IdentifyDeviceName(portId)
        } finally {
            // Every identification ends its count; one on a USB or EXT port leaves pass-through on.
            synchronized(__IdentifyCounter) {
                // Clears the board only when the count drops to zero; identifications on USB or
                // EXT ports skip the clear even then.
                if ((__IdentifyCounter.decrementAndGet() <= 0) && (portId.type != PortType.USB) && (portId.type != PortType.EXT))
                    this.octopus?.Clear()
            }
        }
    }

    private fun IdentifyDeviceName(portId: NameId.PortId) = try {
        // With a board present, the IDE port id routes to the type-C utility identification
        // instead of a port controller.
        if ((this.octopus != null) && (portId == NameId.PortId.IDE)) {
            val identifyDevice = TypeCUtilityPortsController.IdentifyUsbUtilityDevice()
            identifyDevice?.label ?: GetString("IdentifyDeviceFailed")
        } else {
            // Ports are matched by GPIOIndex alone; no match gives the failure text.
            val port = this.controllersContainer.ports.firstOrNull { it.id.GPIOIndex == portId.GPIOIndex }
            if (port == null)
                GetString("IdentifyDeviceFailed")
            else {
                val identifyDeviceResult = IdentifyDevice(port) { false }
                // A device that became ready is powered down the safe way; otherwise power is
                // simply cut.
                if (identifyDeviceResult.waitReadyResult)
                    port.SafePowerDown(false)
                else port.SwitchPower(false)

                // Names of zero or one character are treated as a failed identification.
                if (identifyDeviceResult.device?.name != null && identifyDeviceResult.device.name.length > 1)
                    identifyDeviceResult.device.name
                else GetString("IdentifyDeviceFailed")
            }
        }
    } catch (_: Throwable) {
        // Any exception during identification or power-down becomes the failure text.
        GetString("IdentifyDeviceFailed")
    }

    /**
     * Without a client the log is an empty list rather than null.
     */
    private fun GetLogItems(startIndex: Int) = LogData(this.__CurrentDiagnosticClient?.GetLogItems(startIndex) ?: listOf())

    private fun GetSubLogData(params: GetSubLogDataParams) =
        this.__CurrentDiagnosticClient?.GetSubLog(params.parentRow, params.startIndex) ?: SubLogData.default

    /**
     * Sub-logs here come from the finished result, not the live run.
     */
    private fun GetResultSubLogData(params: GetSubLogDataParams) =
        this.__LastRalmeLorResult?.log?.GetSubLog(params.parentRow, params.startIndex) ?: SubLogData.default

    /**
     * One entry per port, all disabled at first; entries are replaced by removal and re-adding, so
     * list order changes but each port keeps exactly one entry.
     */
    private val __PortManualLoads = NameId.PortId.portsWithoutEXTPata.map { ManualPortLoad.Empty(it) }.toMutableList()
    private val __PortManualLoadSync = Object()
    /**
     * ReadManualPortVoltage takes the same lock again, which synchronized allows because the lock
     * is reentrant.
     */
    private fun GetCtlDataModel() = synchronized(__PortManualLoadSync) {
        CtlPageData(
            this.gpioMediator,
            this.__PortManualLoads.map { Pair(it, ReadManualPortVoltage(it.port)) }
        )
    }

    internal fun SetPortPower(portPower: PortPower) {
        this.gpioMediator.SetPower(portPower.location, portPower.power)
    }

    internal fun SetPortMeasureState(portMeasure: PortMeasure) {
        this.gpioMediator.SwitchCurrentMeasure(portMeasure.location, portMeasure.measure)
    }

    data class MeasureOnPort(val I5: Double, val I12: Double)

    /**
     * An enabled entry is re-applied through SetPortManualLoad to get a fresh voltage, so reading
     * the CTL page re-executes the load command; disabled entries report 0.0.
     */
    private fun ReadManualPortVoltage(portId: NameId.PortId) = synchronized(__PortManualLoadSync) {
        val portLoad = this.__PortManualLoads.first { it.port == portId }
        if (portLoad.enable)
            SetPortManualLoad(portLoad).voltage.toDouble()
        else 0.0
    }

    private fun ReadMeasureOnPort() = MeasureOnPort(this.gpioMediator.currentMeter.currentI5, this.gpioMediator.currentMeter.currentI12)
    private fun ReadAverageMeasureOnPort() = MeasureOnPort(this.gpioMediator.currentMeter.averageI5, this.gpioMediator.currentMeter.averageI12)
    private fun ReadPeakMeasureOnPort() = MeasureOnPort(this.gpioMediator.currentMeter.peakI5, this.gpioMediator.currentMeter.peakI12)

    data class CTLMeasureOnPort(val CurrentPort: String, val Current: MeasureOnPort, val Average: MeasureOnPort, val Peak: MeasureOnPort, val AverageSeconds: Int, val PeakSeconds: Int)

    /**
     * Reports the first port whose current measurement is enabled; with none, the port name is the
     * localized "Inactive" and all readings are zero.
     */
    private fun ReadCTLMeasureOnPort() =
        NameId.PortId.portsWithoutEXTPata.firstOrNull { this.gpioMediator.currentMeter.IsMeasureEnabled(it.GPIOIndex) }?.ToStringUI()?.let {
            CTLMeasureOnPort(it, ReadMeasureOnPort(), ReadAverageMeasureOnPort(), ReadPeakMeasureOnPort(), this.gpioMediator.currentMeter.averageMeasureSeconds, this.gpioMediator.currentMeter.peakMeasureSeconds)
        } ?: CTLMeasureOnPort(GetString("Inactive"), MeasureOnPort(0.0, 0.0), MeasureOnPort(0.0, 0.0), MeasureOnPort(0.0, 0.0), this.gpioMediator.currentMeter.averageMeasureSeconds, this.gpioMediator.currentMeter.peakMeasureSeconds)

    internal fun UpdateCTLSeconds(model: UpdateCTLSeconds) {
        // Any field name other than "averageSeconds" updates the peak window.
        if (model.field == "averageSeconds") this.gpioMediator.currentMeter.averageMeasureSeconds = model.value
        else this.gpioMediator.currentMeter.peakMeasureSeconds = model.value
    }

    private fun CTLGetMeasuresDump() = this.gpioMediator.currentMeter.GetMeasuresDump()

    /**
     * Returns one sector's bytes, or an empty array when the sector is past endLba, identification
     * fails, the port is missing or anything throws.
     */
    internal fun ReadSector(readSectorModel: ReadSectorModel): ByteArray {
        val portId = readSectorModel.portId
        val port = this.controllersContainer.GetPort(portId)
        return try {
            // A null port throws here and ends in the catch, giving an empty array.
            val identifyResult = port!!.PowerOnAndIdentify()
            if (port.device.endLba < readSectorModel.sectorNumber) ByteArray(0)
            else if (identifyResult == DiskResult.Ok) {
                // Exactly one sector is read, starting at the requested number.
                val sectorBuffer = port.AllocateBuffer().also { port.ReadSectors(Block(readSectorModel.sectorNumber, 1), it) }
                // The bytes are copied out before the buffer goes back to CopyBufferManager.
                val sector = Helper.GetBytesFromByteBuffer(sectorBuffer.Buffer(), port.device.sectorSize.toInt())
                CopyBufferManager.Instance().Free(sectorBuffer)
                sector
            } else ByteArray(0)
        } catch (_: Throwable) {
            ByteArray(0)
        } finally {
            // The port is powered down on every path, including failures.
            port?.SafePowerDown(false)
        }
    }

    /**
     * These skip routes only raise flags on the running check's data; without a client they do
     * nothing and return null.
     */
    private fun SkipPort() = this.__CurrentDiagnosticClient?.GetSCAndElectricData()?.IsSkippedPort?.set(true)
    private fun SkipCheck() = this.__CurrentDiagnosticClient?.GetSCAndElectricData()?.IsSkippedCheck?.set(true)
    private fun SkipShortCircuit() = this.__CurrentDiagnosticClient?.GetSCAndElectricData()?.IsSkippedSC?.set(true)
    private fun GetShortCircuitWaitStatus() = this.__CurrentDiagnosticClient?.GetSCAndElectricData()?.dialogStatus ?: SCAndElectricWaitStatus.default
    private fun ContinueShortCircuit() {
        this.__CurrentDiagnosticClient?.GetSCAndElectricData()?.Resume()
    }
    /**
     * An empty name is returned when no run is active.
     */
    private fun GetSCAndElectricTestPortName() = this.__CurrentDiagnosticClient?.GetSCAndElectricData()?.portName ?: ""
    private fun GetProcessorStressParams() = MPrimeHelper.GetProcessorStressParams()
    private fun IsCheckTimeOver() = this.__CurrentDiagnosticClient?.IsCheckTimeOver
    /**
     * Formats the NVMe disk on the EXT port and returns a localized message for each outcome; the
     * port is powered down afterwards on every path.
     */
    private fun FormatNvm(): String {
        val nvmePort = this.controllersContainer.GetPort(NameId.PortId.EXT)
        if (nvmePort == null) return GetString(
            "FormatNvm.Message.PortNotFound",
            NameId.PortId.EXT.ToStringUI()
        )

        try {
            val powerOnAndIdentifyResult = nvmePort.PowerOnAndIdentify()
            if (powerOnAndIdentifyResult == DiskResult.Ok) {
                // A disk that is not an NvmeDisk is reported as invalid without any format
                // attempt.
                val nvmeDisk = nvmePort.disk as? NvmeDisk ?: return GetString("FormatNvm.Message.InvalidDisk")
                if (!nvmeDisk.controllerData.hasFormatNvm)
                    return GetString("FormatNvm.Message.FormatNvmNotSupported", nvmePort.device.name, NameId.PortId.EXT.ToStringUI())
                // Uses the UserDataErase mode; the result's OK() picks the success or failure
                // message.
                return if (nvmeDisk.FormatNVM(FormatNvmeMode.UserDataErase).OK()) GetString(
                    "FormatNvm.Message.FormatNvmSuccessful",
                    NameId.PortId.EXT.ToStringUI()
                )
                else GetString(
                    "FormatNvm.Message.FormatNvmFailed",
                    NameId.PortId.EXT.ToStringUI()
                )

            } else return GetString("FormatNvm.Message.PowerOnAndIdentifyFailed", NameId.PortId.EXT.ToStringUI())
        } catch (_: Throwable) {
            // Exceptions from identify or format are reported as a failed format.
            return GetString("FormatNvm.Message.FormatNvmFailed", NameId.PortId.EXT.ToStringUI())
        } finally {
            nvmePort.SafePowerDown(false)
        }
    }

    private fun GetSettings() = __Settings
    /**
     * Turning on creates a board only when none exists; if creation throws, the error is logged
     * and execution falls through to the close path, returning false.
     */
    private fun SetOctopusMode(mode: Boolean): Boolean {
        if (mode) {
            try {
                if (!this.GetOctopusMode())
                    this.__Octopus = OctoBoard.Create(__Settings.octopusGeneralTimeout)
                return true
            } catch (ex: Throwable) {
                AtolaLogger.Write(ex)
            }
        }
        try {
            // Also runs for mode false, closing any board.
            this.__Octopus?.close()
        } finally {
            // A board that fails while closing, such as one unplugged, still leaves octopus mode.
            this.__Octopus = null
        }
        return false
    }

    private fun GetOctopusMode() = this.__Octopus != null
    private fun ProductVersion() = this.UnitImplementation.productVersion
    private fun ShortProductVersion() = this.UnitImplementation.productVersion
    /**
     * Runs under the manual-load lock, so loads and the voltage reads of GetCtlDataModel never
     * interleave.
     */
    internal fun SetPortManualLoad(model: ManualPortLoad) = synchronized(__PortManualLoadSync) {
        val address = OctoLoad.fromStringUI(model.load)
        // SC loads are refused on EXT and USB ports before anything touches the board.
        if ((address == OctoLoad.SC) && ((model.port.type == PortType.EXT) or (model.port.type == PortType.USB)))
            ManualLoadResponse.Error("SC load is not allowed for this port", model)
        else {

            val response =  if (model.enable) {
                // Only the first enabled entry is handled, and it is stored back disabled before
                // the new load is applied; the board is reset first only when port, load or rail
                // differ.
                this.__PortManualLoads.firstOrNull { it.enable }?.let {
                    if ((it.port != model.port) or (it.load != model.load) or (it.rail != model.rail)) {
                        this.octopus?.Clear()
                        this.octopus?.HddPassThrough()
                    }
                    runBlocking {
                        yield()
                    }
                    this.__PortManualLoads.remove(it)
                    this.__PortManualLoads.add(it.copy(enable = false))
                }
                val voltageResult =
                    if (model.port == NameId.PortId.IDE)
                        this.octopus?.Exec(OctoCommand.Load(address).UsbC())
                    else this.octopus?.Exec(
                        OctoCommand.Load(address).Port(model.port)
                            .Power(PowerRail.fromStringUI(model.rail))
                    )

                // With no board the voltage result is null and the response is built from that
                // null.
                ManualLoadResponse.FromVoltageResult(voltageResult, model)
            }
            else ManualLoadResponse.Empty(model)


            // The submitted model, enabled or not, becomes this port's single entry.
            this.__PortManualLoads.removeIf { it.port == model.port }
            this.__PortManualLoads.add(model)
            // When no load stays enabled the board is cleared and returned to HDD pass-through.
            if (!this.__PortManualLoads.any { it.enable }) {
                this.octopus?.Clear()
                this.octopus?.HddPassThrough()
            }

            return@synchronized response
        }
    }

    companion object {
        /**
         * Name of the query parameter MakeResult decodes.
         */
        private const val PARAM = "param"
    }
}
