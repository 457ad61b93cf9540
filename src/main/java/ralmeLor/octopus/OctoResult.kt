/*
 * Pairs a command byte with its reply and reads a voltage and skip flag from the reply.
 */
package ralmeLor.octopus

import common.extensions.CheckBit
import kotlin.experimental.and

data class OctoResult(val CommandByte: Byte, val responseByte: Byte, val resultType: OctoResultType) {
    /**
     * The mask keeps 0..127, never negative: 127 gives 24.4, 64 gives about 12.3.
     */
    val loadVoltage: Double = (responseByte and 0x7F) * 24.4 / 127
    val SkipResult: Boolean = responseByte.CheckBit(7)
    val IsOk: Boolean = resultType == OctoResultType.Ok
}
