/*
 * Plain data carriers exchanged with the client about the display, log paging, LEDs, current
 * measuring, port power and sector reads. Ports travel as NameId.PortId, which the NameId adapter
 * writes as its name.
 */
package ralmeLor.clientDataModels

import ralmeLor.common.NameId
import ralmeLor.progress.log.LogRow

data class DisplayCommand(val line: Int, val text: String)

data class GetSubLogDataParams(val parentRow: Int, val startIndex: Int)

data class Led(val location: NameId.PortId, val IsTurnedOn: Boolean)

data class LogData(val rows: List<LogRow>)

data class PortMeasure(val location: NameId.PortId, val measure: Boolean)

data class PortPower(val location: NameId.PortId, val power: Boolean)

data class ReadSectorModel(val portId: NameId.PortId, val sectorNumber: Long)

/**
 * field is "averageSeconds" or "peakSeconds".
 */
data class UpdateCTLSeconds(val field: String, val value: Int)
