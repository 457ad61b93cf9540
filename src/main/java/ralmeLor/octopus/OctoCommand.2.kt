package ralmeLor.octopus

import ralmeLor.common.NameId

/**
 * Maps a port to its Octopus mask byte; any port not listed here throws IllegalArgumentException.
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
