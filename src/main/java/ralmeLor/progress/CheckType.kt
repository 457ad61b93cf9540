/*
 * Lists the checks a run can select, each with its string key. RunCheck starts the matching check
 * with the interactor. Both short circuit entries run the same check class, told apart by
 * ShortCircuitAndMeasuredCheckType.
 */
package ralmeLor.progress

import kotlinx.coroutines.DelicateCoroutinesApi
import ralmeLor.checks.OctopusFanCheck
import ralmeLor.checks.ShortCircuitAndMeasuredCheck
import ralmeLor.checks.ShortCircuitAndMeasuredCheckType

enum class CheckType(val userStringKey: String) {
    PortsCheck("PortsCheck"),
    ShortCircuitAndElectricCheck("ShortCircuitAndElectricCheck"),
    ExtPataShortCircuitAndElectricCheck("ExtPataShortCircuitAndElectricCheck"),
    OctopusFanCheck("OctopusFanCheck");

    companion object {
        @OptIn(DelicateCoroutinesApi::class)
        suspend fun RunCheck(check: CheckType, interactor: CheckInteractor): CheckResult =
            when (check) {
                PortsCheck -> ralmeLor.checks.PortsCheck(interactor)
                ShortCircuitAndElectricCheck ->
                    ShortCircuitAndMeasuredCheck(interactor, ShortCircuitAndMeasuredCheckType.ALL_PORTS)
                ExtPataShortCircuitAndElectricCheck ->
                    ShortCircuitAndMeasuredCheck(interactor, ShortCircuitAndMeasuredCheckType.ONLY_EXTPATA)
                // With no octopus board the fan check can't run, so it logs that and counts as an
                // Error.
                OctopusFanCheck -> interactor.octopus?.let { OctopusFanCheck(interactor, it).PerformCheck() }
                    ?: CheckResult.Error.also { interactor.LogError("OctopusIsNotConnected") }
            }
    }
}
