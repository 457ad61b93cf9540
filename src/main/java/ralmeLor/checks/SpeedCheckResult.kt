package ralmeLor.checks

import ralmeLor.progress.CheckResult

/**
 * speedChecked is true when the speed comparison decided the result.
 */
data class SpeedCheckResult(val result: CheckResult, val speedChecked: Boolean) {
    fun HasSpeedCheckFailed() = speedChecked && result == CheckResult.Error
}
