/*
 * Holds the shared state of one diagnosis run and serves both the running checks and the client
 * routes. Start marks the run as going and runs runStart on the IO dispatcher. Checks reach the
 * context through CheckInteractor, which logs, opens dialogs and installs the current short
 * circuit model. The client polls progress and logs, answers dialogs and stops the check or the
 * run. A stop also answers the open dialog with StopCheck, so a check waiting on it wakes up. Only
 * one dialog is open at a time, and it is swapped and answered under one lock.
 */
package ralmeLor.progress

import coroutines.IOContext
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import ralmeLor.GetString
import ralmeLor.clientDataModels.RalmeLorResult
import ralmeLor.clientDataModels.SCAndElectricModel
import ralmeLor.common.IControllersContainer
import ralmeLor.common.IGpio
import ralmeLor.common.IUnitNetwork
import ralmeLor.octopus.OctoBoard
import ralmeLor.progress.dialog.Dialog
import ralmeLor.progress.dialog.DialogAnswer
import ralmeLor.progress.dialog.DialogButton
import ralmeLor.progress.dialog.DialogType
import ralmeLor.progress.log.LogRow
import ralmeLor.progress.log.LogRowWithSubItems
import ralmeLor.progress.log.LogType
import ralmeLor.progress.log.SubLogContainer
import ralmeLor.progress.log.SubLogData
import ralmeLor.settings.RalmeLorSettings

class RalmeLorContext(
    val settings: RalmeLorSettings,
    val gpio: IGpio,
    val controllers: IControllersContainer,
    val octopus: OctoBoard?,
    val network: IUnitNetwork
) : IRalmeLorClient {
    internal val __IsRunning = AtomicBoolean(false)
    internal val __IsDiagnoseStopped = AtomicBoolean(false)
    /**
     * IsStopped reads true while either this flag or __IsDiagnoseStopped is set.
     */
    internal val __IsCurrentCheckStopped = AtomicBoolean(false)
    internal val __IsCurrentCheckTimeOver = AtomicBoolean(false)

    // The answers given to the current check's dialogs
    internal val __DialogAnswer = java.util.concurrent.ConcurrentLinkedQueue<DialogAnswer>()

    /**
     * The source of row ids; the first id handed out is 1.
     */
    private val __RowIds = AtomicInteger(0)

    @Volatile
    private var __Title = ""

    @Volatile
    private var __Dialog: Dialog? = null
    private val __DialogLock = Any()

    @Volatile
    internal var __SCAndElectricModel: SCAndElectricModel? = null

    val logContainer = SubLogContainer()

    internal val IsStopped: Boolean
        get() = __IsCurrentCheckStopped.get() || __IsDiagnoseStopped.get()

    override val IsCheckTimeOver: Boolean
        get() = __IsCurrentCheckTimeOver.get()

    @DelicateCoroutinesApi
    fun Start(): Deferred<RalmeLorResult> {
        __IsRunning.set(true)
        // GlobalScope ties the run to no caller's lifetime, so the returned Deferred is the only
        // handle to its result.
        return GlobalScope.async(IOContext) { runStart() }
    }

    internal fun SetTitle(index: Int) {
        val check = settings.selectedChecks[index]
        // The index is zero-based; the second of three selected checks gives CheckTitle with 2, 3
        // and that check's text.
        __Title = GetString("CheckTitle", index + 1, settings.selectedChecks.size, GetString(check.userStringKey))
    }

    internal fun NewRowWithSubItems(key: String, vararg args: Any?) =
        LogRowWithSubItems(GetString(key, *args), LogType.Info, __RowIds.incrementAndGet())

    internal fun AddLogRowWithSubItems(key: String): LogRowWithSubItems =
        NewRowWithSubItems(key).also { logContainer.AddRow(it) }

    internal fun LogError(key: String, args: Array<out Any?>) {
        logContainer.AddRow(LogRow(GetString(key, *args), LogType.Error))
    }

    /**
     * Opens the dialog in place of the open one; while the check is stopped it is answered with
     * StopCheck at once.
     */
    internal fun ShowDialog(dialog: Dialog): Dialog {
        synchronized(__DialogLock) { __Dialog = dialog }
        // Checked after the dialog is set, so a stop that came earlier still answers it and the
        // check does not wait.
        if (IsStopped) Answer(DialogAnswer(DialogButton.StopCheck))
        return dialog
    }

    internal fun CloseDialog() {
        // Drops the dialog without completing its answer.
        __Dialog = null
    }

    /**
     * Answers the open dialog, which is then no longer open.
     */
    private fun Answer(answer: DialogAnswer) = synchronized(__DialogLock) {
        // The dialog is cleared only when complete reports that it took this answer; with no
        // dialog open, nothing happens.
        if (__Dialog?.answer?.complete(answer) == true) __Dialog = null
    }

    override fun StopRalmeLor() {
        __IsDiagnoseStopped.set(true)
        // The run flag is set first, so IsStopped already reads true when the dialog gets its
        // StopCheck answer.
        StopCurrentCheck()
    }

    override fun StopCurrentCheck() {
        __IsCurrentCheckStopped.set(true)
        // Wakes a check that is blocked on the open dialog.
        Answer(DialogAnswer(DialogButton.StopCheck))
    }

    override fun GetProgressData() = ProgressData(__IsRunning.get(), __Title, __Dialog)

    override fun SetDialogAnswer(answer: DialogAnswer) {
        // Queued for the check and also used to complete the open dialog;
        // CloseDialogAndClearAnswer empties the queue.
        __DialogAnswer.add(answer)
        Answer(answer)
    }

    override fun GetLogItems(startIndex: Int): List<LogRow> = logContainer.GetRows(startIndex)

    override fun GetSubLog(parentRow: Int, startIndex: Int) =
        logContainer.GetSubLog(parentRow, startIndex) ?: SubLogData.default

    override fun GetSCAndElectricData() = __SCAndElectricModel
}
