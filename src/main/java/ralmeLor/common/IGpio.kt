/*
 * Declares the unit's GPIO side: per-port power, power fault, LEDs and current measuring, the
 * front display, the current meter, and raw snapshots of the main and IDE boards.
 */
package ralmeLor.common

import DalmeTix.GPIO.IdeUnitState
import DalmeTix.GPIO.UnitState
import gpio.measure.ICurrentMeter

/**
 * The unit's front display: two lines, line n starting at address n * 64.
 */
interface IDisplay {
    fun SwitchDisplayMonitoring(enable: Boolean)
    fun ClearLine(line: Int)
    fun SetPosition(address: Byte)
    fun WriteText(text: String)
    fun Clear()
}

interface IGpio {
    val IsLedTaskEnabled: Boolean
    val IsWriteProtectionEnabled: Boolean
    val display: IDisplay
    val currentMeter: ICurrentMeter

    fun SetLedState(port: NameId.PortId, isTurnedOn: Boolean)
    fun SwitchLedTask(enable: Boolean)
    fun SetPower(port: NameId.PortId, power: Boolean)
    fun GetPower(port: NameId.PortId): Boolean
    fun GetPowerFault(port: NameId.PortId): Boolean
    fun SwitchPowerFaultMonitoring(enable: Boolean)
    fun SwitchCurrentMeasure(port: NameId.PortId, enable: Boolean)
    fun GetMainGpioState(): UnitState
    fun GetIdeGpioState(): IdeUnitState
}
