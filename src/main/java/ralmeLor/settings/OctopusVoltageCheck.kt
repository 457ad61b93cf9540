/*
 * Lists voltage checks and picks one from a port type and power rail; SATA and EXT ports split on
 * the rail, while IDE and USB ignore it.
 */
package ralmeLor.settings

import ralmeLor.PowerRail
import ralmeLor.common.PortType

enum class OctopusVoltageCheck
{
    DSK5V,
    DSK12V,

    USB,

    IDE_USBC,

    PCI3_3V,
    PCI12V;

    companion object
    {
        fun FromPortAndRail( portType : PortType, rail : PowerRail ) =
            when ( portType )
            {
                // Any rail other than V5, not only 12V, selects the 12V check here and for EXT.
                PortType.SATA -> if ( rail == PowerRail.V5 ) DSK5V else DSK12V
                PortType.IDE -> IDE_USBC
                PortType.USB -> USB
                PortType.EXT -> if ( rail == PowerRail.V5 ) PCI3_3V else PCI12V
            }
    }
}
