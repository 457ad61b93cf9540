package ralmeLor.progress.dialog

import kotlinx.coroutines.CompletableDeferred
import ralmeLor.common.NameId
import ralmeLor.progress.log.LogRowWithSubItems

enum class DialogType {
    Info,
    InfoWithStopButton,
    PortsSelection,
    ScAndElectric,
    CloseSubLog,
    SubLogInfo
}

enum class DialogButton {
    Yes,
    StopCheck
}

/**
 * specificResult carries what the dialog asks for beyond the button: for PortsSelection, the list
 * of chosen port names.
 */
data class DialogAnswer(val clickedButton: DialogButton, val specificResult: Any? = null)

data class PortsSelectionAnswer(val clickedButton: DialogButton, val selectedPorts: List<NameId.PortId>)

class Dialog(
    val type: DialogType,
    val text: String?,
    val data: Any?,
    val logRowWithSubItems: LogRowWithSubItems?
) {
    @Transient
    val answer = CompletableDeferred<DialogAnswer>()

    suspend fun WaitAnswer(): DialogAnswer = answer.await()
}
