package ralmeLor.progress

import Common.AtolaLogger
import kotlinx.coroutines.delay
import ralmeLor.GetString
import ralmeLor.clientDataModels.RalmeLorResult
import ralmeLor.progress.log.LogRow
import ralmeLor.progress.log.LogType

suspend fun RalmeLorContext.runStart(): RalmeLorResult {
    this.__IsRunning.set(true)
    this.__IsDiagnoseStopped.set(false)
    val checkedChecks = LinkedHashSet<CheckType>()
    try {
        val checkResults = LinkedHashMap<CheckType, CheckResult>()
        for ((index, check) in settings.selectedChecks.withIndex()) {
            // Once the whole run is stopped, the remaining checks are recorded as Stopped without
            // running, so each still gets a result.
            if (__IsDiagnoseStopped.get()) {
                checkResults[check] = CheckResult.Stopped
                continue
            }
            // Reset per check so a stop or timeout from the previous check does not carry over.
            this.__IsCurrentCheckStopped.set(false)
            this.__IsCurrentCheckTimeOver.set(false)
            this.SetTitle(index)
            val checkLogRow = this.AddLogRowWithSubItems(check.userStringKey)
            // A throw here, including from Clear or CloseDialog, marks only this check as Error,
            // and the loop goes on. The dialog, the answer and the octopus are reset also when the
            // check throws, the dialog first, since a board that failed the check may fail Clear.
            val checkResult: CheckResult = try {
                val checkInteractor = CheckInteractor(checkLogRow, this)
                try {
                    CheckType.RunCheck(check, checkInteractor)
                } finally {
                    this.CloseDialog()
                    this.__DialogAnswer.clear()
                    this.octopus?.Clear()
                }
            } catch (e: Throwable) {
                AtolaLogger.Write(e)
                this.LogError("InternalError", arrayOf(e.message ?: ""))
                CheckResult.Error
            }

            // A stop during the check overrides the result the check returned.
            val newStatus = if (this.__IsCurrentCheckStopped.get()) {
                CheckResult.Stopped
            } else {
                checkResult
            }
            checkLogRow.subLogContainer.Complete(newStatus)
            delay(2000)
            checkedChecks.add(check)
            checkResults[check] = newStatus
        }

        // Summary row only when every selected check has actually run
        if (checkedChecks.size == settings.selectedChecks.size) {
            if (checkResults.containsValue(CheckResult.Stopped)) {
                logContainer.AddRow(LogRow(GetString("AllChecksFinished"), LogType.Info))
            } else {
                logContainer.AddRow(LogRow(GetString("AllChecksCompleted"), LogType.Info))
            }
        }

        return RalmeLorResult(checkResults, logContainer)
    } catch (e: Throwable) {
        AtolaLogger.Write(e)
        val selectedChecks = settings.selectedChecks
        val selectedChecksMap = LinkedHashMap<CheckType, CheckResult>()
        for (elem in selectedChecks) {
            selectedChecksMap[elem] = CheckResult.Error
        }
        return RalmeLorResult(selectedChecksMap, logContainer)
    } finally {
        // Cleared on every exit path, including returns and throws.
        this.__IsRunning.set(false)
    }
}
