package ralmeLor.clientDataModels

import Common.Helper
import java.util.concurrent.atomic.AtomicBoolean
import ralmeLor.progress.ICheckInteractor

/**
 * What the operator is asked to do before the short circuit and electric check goes on.
 */
data class SCAndElectricWaitStatus(val IsWaiting: Boolean, val Message: String) {
    companion object {
        val default = SCAndElectricWaitStatus(false, "")
    }
}

/**
 * The state of the short circuit and electric check that the routes read and change.
 */
class SCAndElectricModel {
    @Volatile
    var portName = ""
    val IsSkippedPort = AtomicBoolean(false)
    val IsSkippedCheck = AtomicBoolean(false)
    val IsSkippedSC = AtomicBoolean(false)
    private val __IsResumed = AtomicBoolean(false)

    @Volatile
    var dialogStatus = SCAndElectricWaitStatus.default
        private set

    fun ShowDialog(text: String) {
        __IsResumed.set(false)
        dialogStatus = SCAndElectricWaitStatus(true, text)
    }

    fun Resume() {
        __IsResumed.set(true)
    }

    /**
     * Blocks until the operator resumes, the port or the check is skipped or the check is stopped.
     * A skip of the short circuit test alone is read where the test goes on.
     */
    fun WaitForResume(interactor: ICheckInteractor) {
        dialogStatus = dialogStatus.copy(IsWaiting = true)
        while (!__IsResumed.get() && !IsSkippedPort.get() && !IsSkippedCheck.get() && !interactor.IsStopped)
            Helper.ThreadSleep(100)
        __IsResumed.set(false)
        dialogStatus = SCAndElectricWaitStatus.default
    }
}
