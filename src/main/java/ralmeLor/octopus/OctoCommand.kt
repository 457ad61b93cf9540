package ralmeLor.octopus

import kotlin.experimental.or
import ralmeLor.PowerRail
import ralmeLor.common.NameId

class OctoCommand private constructor(val bits: Byte) {
  companion object {
    val ClearState    = FromBits(0x00)
    val HddPassThrough = FromBits(0x29)

    fun FromBits(bits: Byte) = OctoCommand(bits)
    fun Load(load: OctoLoad) = OctoCommand.BuilderPort(load.commandBits)
  }

  /**
   * Each builder step ORs its target bits into the load bits.
   */
  class BuilderPort(private val bits: Byte) {
    fun Port(port: NameId.PortId) = OctoCommand.BuilderRail(bits, port)

    /**
     * Fan and UsbC take fixed target bits instead of a port.
     */
    fun Fan() = FromBits(bits or 0x28)

    fun UsbC() = FromBits(bits or 0x25)
  }

  class BuilderRail(
    private val bits: Byte,
    private val port: NameId.PortId)
  {
    fun Power(rail: PowerRail): OctoCommand =
      when (rail) {
        PowerRail.V5  -> FromBits(bits or port.ToMask())
        // The 12V rail uses the port mask plus one; the 5V rail uses the mask unchanged.
        PowerRail.V12 -> FromBits(bits or (port.ToMask() + 1).toByte())
      }
  }
}
