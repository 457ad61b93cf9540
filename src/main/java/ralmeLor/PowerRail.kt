/*
 * Models the two power rails and maps them to text. toString gives the plain value, toStringUI
 * gives a per-port label, and fromStringUI turns "5V", "12V" or "3.3V" back into a rail.
 */
package ralmeLor

import ralmeLor.common.NameId
import ralmeLor.common.PortType

enum class PowerRail {
    V5,
    V12
    ;

    override fun toString(): String =
        when (this) {
            V5 -> "5"
            V12 -> "12"
            
        }

    // EXT ports on the 5V rail are shown as 3.3V
    fun toStringUI(portId: NameId.PortId) =
        when (this) {
            V5 -> {
                // For example, V5 on an EXT port gives "3.3", while any other port type gives "5".
                if (portId.type == PortType.EXT) {
                    "3.3"
                } else {
                    "5"
                }
            }
            V12 -> "12"
            
        }

    companion object {
        /**
         * Labels must carry the V suffix, so "5" or "12" alone, or any other text, throws
         * IllegalArgumentException.
         */
        fun fromStringUI(value: String): PowerRail =
            when (value) {
                "5V" -> {
                    V5
                }
                "12V" -> {
                    V12
                }
                "3.3V" -> {
                    // Both "5V" and "3.3V" yield V5, so the 3.3 label needs no rail of its own.
                    V5
                }
                else -> throw java.lang.IllegalArgumentException("Unknown value for power rail: $value")
            }
    }
}
