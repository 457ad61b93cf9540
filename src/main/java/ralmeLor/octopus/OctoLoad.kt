/*
 * Lists the selectable loads, each with a command byte using only the two high bits (0x00, 0x40,
 * 0x80, 0xC0), and limits USB and EXT ports to every load but SC.
 */
package ralmeLor.octopus

import ralmeLor.common.NameId
import ralmeLor.common.PortType

enum class OctoLoad(val commandBits: Byte) {
    A(0),
    B(64),
    C(-128),
    SC(-64);

    companion object {
        fun allWithoutSC() = values().filter { it != SC }
        /**
         * Only exact, case-sensitive names match; any other text throws IllegalArgumentException.
         */
        fun fromStringUI(value: String): OctoLoad =
            when (value) {
                "A" -> A
                "B" -> B
                "C" -> C
                "SC" -> SC
                else -> throw IllegalArgumentException("Unknown value for load: $value")
            }

        fun availableForPort(portId: NameId.PortId): List<OctoLoad> =
            when (portId.type) {
                PortType.USB, PortType.EXT -> allWithoutSC()
                else -> values().toList()
            }
    }
}
