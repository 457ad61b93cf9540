/*
 * Port model whose power and power-fault flags come from the main GPIO state at the port's
 * GPIOIndex.
 */
package ralmeLor.clientDataModels

import DalmeTix.GPIO.UnitState
import gpio.measure.ICurrentMeter
import ralmeLor.common.NameId

class CtlPortModel : CtlPortModelBase {
    override val Power: Boolean
    override val IsPowerFault: Boolean

    internal constructor(location: NameId.PortId, mainGpioState: UnitState, currentMeter: ICurrentMeter, manualPortLoad: Pair<ManualPortLoad, Double>) : super(location, mainGpioState, currentMeter, manualPortLoad) {
        this.Power = mainGpioState.GetPower(location.GPIOIndex)
        this.IsPowerFault = mainGpioState.GetPowerFault(location.GPIOIndex)
    }
}
