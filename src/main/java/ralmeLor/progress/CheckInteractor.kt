/*
 * Gives one running check its view of the run. CheckInteractor takes settings, hardware and the
 * stop state from the RalmeLorContext, logs into the check's own row and opens dialogs through the
 * context, which holds the single open dialog. Titled rows get their ids from the context's
 * counter and go into the check's sub log, not the run's top log. Each interactor puts a fresh
 * short circuit and electric model into the context, so the routes read the current check's model.
 */
package ralmeLor.progress

import ralmeLor.GetString
import ralmeLor.clientDataModels.SCAndElectricModel
import ralmeLor.common.IControllersContainer
import ralmeLor.common.IGpio
import ralmeLor.octopus.OctoBoard
import ralmeLor.progress.dialog.Dialog
import ralmeLor.progress.dialog.DialogType
import ralmeLor.progress.log.LogRow
import ralmeLor.progress.log.LogRowWithSubItems
import ralmeLor.progress.log.LogType
import ralmeLor.progress.log.SubLogContainer
import ralmeLor.settings.RalmeLorSettings

/**
 * What a check sees of the run: the unit, the settings, its own log and the dialogs.
 */
interface ICheckInteractor {
    val settings: RalmeLorSettings
    val octopus: OctoBoard?
    val GPIOMediator: IGpio
    val controllersContainer: IControllersContainer
    val IsStopped: Boolean
    val logContainer: SubLogContainer
    val checkLogRow: LogRowWithSubItems
    val SCAndElectricModel: SCAndElectricModel

    fun LogInfo(key: String, vararg args: Any?)
    fun LogError(key: String, vararg args: Any?)
    fun AddLogRow(row: LogRow)
    fun AddLogRowWithSubItems(key: String, vararg args: Any?): LogRowWithSubItems
    fun ShowDialog(
        type: DialogType,
        text: String? = null,
        data: Any? = null,
        logRowWithSubItems: LogRowWithSubItems? = null
    ): Dialog

    fun CloseDialogAndClearAnswer()
}

class CheckInteractor(override val checkLogRow: LogRowWithSubItems, private val context: RalmeLorContext) :
    ICheckInteractor {
    /**
     * These mirror the context's fixed fields, while IsStopped is read through on every call.
     */
    override val settings = context.settings
    override val octopus = context.octopus
    override val GPIOMediator = context.gpio
    override val controllersContainer = context.controllers
    override val logContainer = checkLogRow.subLogContainer

    // A fresh model for each check, so no skip carries over from the one before
    override val SCAndElectricModel = SCAndElectricModel().also { context.__SCAndElectricModel = it }

    /**
     * True when either the current check or the whole run is stopped.
     */
    override val IsStopped: Boolean
        get() = context.IsStopped

    override fun LogInfo(key: String, vararg args: Any?) {
        AddLogRow(LogRow(GetString(key, *args), LogType.Info))
    }

    override fun LogError(key: String, vararg args: Any?) {
        AddLogRow(LogRow(GetString(key, *args), LogType.Error))
    }

    override fun AddLogRow(row: LogRow) {
        logContainer.AddRow(row)
    }

    /**
     * The id comes from the context's run-wide counter, so ids stay unique across checks.
     */
    override fun AddLogRowWithSubItems(key: String, vararg args: Any?) =
        context.NewRowWithSubItems(key, *args).also { AddLogRow(it) }

    override fun ShowDialog(type: DialogType, text: String?, data: Any?, logRowWithSubItems: LogRowWithSubItems?) =
        context.ShowDialog(Dialog(type, text, data, logRowWithSubItems))

    /**
     * Also empties the answer queue, so a later dialog of this check can't pick up an earlier
     * answer.
     */
    override fun CloseDialogAndClearAnswer() {
        context.CloseDialog()
        context.__DialogAnswer.clear()
    }
}
