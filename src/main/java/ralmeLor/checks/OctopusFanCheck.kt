/*
 * Runs a fan-port load test on the board and judges each load by whether overcurrent protection
 * has pulled the load voltage to near zero. PerformCheck drives a fixed order of load, sleep and
 * clear steps, taking some waits from the interactor's settings. Loads C and B must leave
 * protection inactive and SC must trip it, and these three outcomes combine into one result.
 */
package ralmeLor.checks

import Common.Helper
import kotlin.math.abs
import ralmeLor.GetString
import ralmeLor.octopus.OctoBoard
import ralmeLor.octopus.OctoCommand
import ralmeLor.octopus.OctoLoad
import ralmeLor.octopus.OctoResult
import ralmeLor.progress.CheckResult
import ralmeLor.progress.ICheckInteractor

internal class OctopusFanCheck(
    val __Interactor: ICheckInteractor,
    val __Octopus: OctoBoard
) {
    /**
     * Each step is logged through the interactor, and the board is cleared before SC and after
     * each checked load.
     */
    fun PerformCheck(): CheckResult {
        fun sleepAndLog(ms: Int) {
            __Interactor.LogInfo("FanPortLoadCheckSleep", ms)
            Helper.ThreadSleep(ms.toLong())
        }

        var result = true
        __Octopus.Clear()

        LoadAndLog(OctoLoad.B)

        sleepAndLog(100)

        LoadAndLog(OctoLoad.C)

        sleepAndLog(__Interactor.settings.fanLoadCTime)

        // The C step's outcome replaces the initial true, and later steps AND into it, so any
        // failed step returns Error.
        result = LoadAndCheckExpected(OctoLoad.C, false)
        sleepAndLog(__Interactor.settings.fanWaitAfterC)

        Clear()

        // Poll for at most one second until the fan overcurrent protection trips
        var overcurrentTime = 0
        LoadAndLog(OctoLoad.SC)
        // Polls every 10 ms until protection trips, e.g. a trip on the fifth poll logs 50; if it
        // never trips the loop exits with 1010.
        while (overcurrentTime <= 1000) {
            Helper.ThreadSleep(10)
            overcurrentTime += 10
            if (IsFanOvercurrentProtection(__Octopus.Exec(ToCmd(OctoLoad.SC)))) {
                break
            }
        }

        __Interactor.LogInfo("FanPortLoadCheckSleep", overcurrentTime)

        result = LoadAndCheckExpected(OctoLoad.SC, true) and result

        Clear()

        sleepAndLog(3000)

        LoadAndLog(OctoLoad.B)

        sleepAndLog(3000)

        result = LoadAndCheckExpected(OctoLoad.B, false) and result
        Clear()

        return if (result) CheckResult.Success else CheckResult.Error
    }

    /**
     * The comparison is strict, so a load voltage of exactly 0.5 does not count as protection
     * active, but 0.3 does.
     */
    fun nearlyEqual(value: Double, other: Double, delta: Double): Boolean = abs(other - value) < delta

    private fun IsFanOvercurrentProtection(result: OctoResult) = nearlyEqual(result.loadVoltage, 0.0, 0.5)

    /**
     * Only B, C and SC map to fan commands; any other load throws IllegalArgumentException.
     */
    private fun ToCmd(load: OctoLoad) = when (load) {
        OctoLoad.B, OctoLoad.C, OctoLoad.SC -> OctoCommand.Load(load).Fan()

        else -> throw IllegalArgumentException(load.toString())
    }

    private fun LoadAndLog(load: OctoLoad) {
        val result = __Octopus.Exec(ToCmd(load))
        __Interactor.LogInfo("FanPortLoadCheck", load, ((if (IsFanOvercurrentProtection(result)) "Active" else "Inactive")).GetString())
    }

    private fun Clear() {
        __Octopus.Exec(OctoCommand.clearState)
        __Interactor.LogInfo("OctopusClearState")
    }

    /**
     * Sends the load command again and compares the fresh reading against the expectation, logging
     * at error level on mismatch.
     */
    private fun LoadAndCheckExpected(load: OctoLoad, isOvercurrentExpected: Boolean): Boolean {
        val result = __Octopus.Exec(ToCmd(load))
        val match = IsFanOvercurrentProtection(result) == isOvercurrentExpected
        val actualStr = (if (IsFanOvercurrentProtection(result)) "Active" else "Inactive").GetString()
        val expectedStr = (if (isOvercurrentExpected) "Active" else "Inactive").GetString()

        if (match) {
            __Interactor.LogInfo("FanPortLoadCheckExpected", load, actualStr, expectedStr, "FanPortLoadCheckStepOk".GetString())
        } else {
            __Interactor.LogError("FanPortLoadCheckExpected", load, actualStr, expectedStr, "FanPortLoadCheckStepFailed".GetString())
        }

        return match
    }
}
