/*
 * ProgressData is what the client polls: whether a run is going, the current title and any open
 * dialog. IRalmeLorClient covers the routes' other needs: stopping, dialog answers, log paging and
 * the short circuit model.
 */
package ralmeLor.progress

import ralmeLor.clientDataModels.SCAndElectricModel
import ralmeLor.progress.dialog.Dialog
import ralmeLor.progress.dialog.DialogAnswer
import ralmeLor.progress.log.LogRow
import ralmeLor.progress.log.SubLogData

data class ProgressData(val IsRunning: Boolean, val Title: String, val Dialog: Dialog?)

/**
 * A diagnosis run as the routes see it.
 */
interface IRalmeLorClient {
    val IsCheckTimeOver: Boolean

    fun StopRalmeLor()
    fun StopCurrentCheck()
    fun GetProgressData(): ProgressData
    fun SetDialogAnswer(answer: DialogAnswer)
    fun GetLogItems(startIndex: Int): List<LogRow>
    fun GetSubLog(parentRow: Int, startIndex: Int): SubLogData
    fun GetSCAndElectricData(): SCAndElectricModel?
}
