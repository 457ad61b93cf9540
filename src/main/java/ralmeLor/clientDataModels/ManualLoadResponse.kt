/*
 * Holds the outcome of a manual load request: a voltage string, an error text and the load that
 * was asked for. The companion turns a possibly null OctoResult into one of these, and every error
 * result carries voltage "0.0".
 */
package ralmeLor.clientDataModels

import common.decimalDigits
import ralmeLor.octopus.OctoResult

data class ManualLoadResponse(
  val voltage: String = "0.0",
  val Error: String = "",
  val load: ManualPortLoad)
{
  companion object {
    fun Error(error: String = "", load: ManualPortLoad) = ManualLoadResponse("0.0", error, load)

    fun Empty(load: ManualPortLoad) = ManualLoadResponse(load = load)

    fun FromVoltageResult(voltageResult: OctoResult?, load: ManualPortLoad) =
      when {
        voltageResult == null -> Error("Octopus is unavailable", load)
        // An Ok result gives the load voltage passed through decimalDigits with 3.
        voltageResult.IsOk -> ManualLoadResponse(
          voltage = decimalDigits(voltageResult.loadVoltage, 3),
          load = load)
        else -> Error("Error running octopus command. Result: (${voltageResult.resultType})", load)
      }
  }
}
