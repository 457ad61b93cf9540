package ralmeLor.octopus

import common.extensions.CheckBit
import kotlin.experimental.and

data class OctoResult(val CommandByte: Byte, val ResponseByte: Byte, val ResultType: OctoResultType) {
    /**
     * The low 7 bits scale linearly, so 127 gives 24.4 and 64 gives about 12.3.
     */
    val LoadVoltage: Double = (ResponseByte and 0x7F) * 24.4 / 127
    val SkipResult: Boolean = ResponseByte.CheckBit(7)
    val IsOk: Boolean = ResultType == OctoResultType.Ok
}
