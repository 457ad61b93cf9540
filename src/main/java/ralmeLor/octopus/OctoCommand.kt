/*
 * Builds the one-byte commands sent to the octopus board. Fixed commands come straight from
 * FromBits. A load command starts from the load's bits and is finished for the fan, for USB-C, or
 * for a port plus power rail by OR-ing in a mask.
 */
package ralmeLor.octopus

import kotlin.experimental.or
import ralmeLor.PowerRail
import ralmeLor.common.NameId

class OctoCommand private constructor(val bits: Byte) {
  companion object {
    val clearState    = FromBits(0x00)
    val HddPassThrough = FromBits(0x29)

    fun FromBits(bits: Byte) = OctoCommand(bits)
    fun Load(load: OctoLoad) = OctoCommand.BuilderPort(load.commandBits)
  }

  class BuilderPort(private val bits: Byte) {
    fun Port(port: NameId.PortId) = OctoCommand.BuilderRail(bits, port)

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
        // The 12V rail uses the port's mask plus one; for example, SATA2's 0x1 becomes 0x2 before
        // the OR.
        PowerRail.V12 -> FromBits(bits or (port.ToMask() + 1).toByte())
      }
  }
}

/**
 * Ports not listed here throw IllegalArgumentException, so Power cannot build a command for them.
 */
fun NameId.PortId.ToMask(): Byte =
    when (this) {
        NameId.PortId.SATA1 -> 0x11
        NameId.PortId.SATA2 -> 0x1
        NameId.PortId.SATA3 -> 0x13
        NameId.PortId.SATA4 -> 0xF
        NameId.PortId.SATA5 -> 0x1F
        NameId.PortId.SATA6 -> 0xD
        NameId.PortId.USB1 -> 0x21
        NameId.PortId.USB2 -> 0x22
        is NameId.PortId.IDE -> 0x25
        is NameId.PortId.IDE25PATA,
        is NameId.PortId.IDE35PATA,
        is NameId.PortId.IDESATA,
        NameId.PortId.EXT -> 0x26
        else -> throw IllegalArgumentException("$this port is unsupported in Octopus")
    }
