/*
 * IDE port model whose power and power-fault flags come from the separate IDE GPIO state instead
 * of the main state.
 */
package ralmeLor.clientDataModels

import DalmeTix.GPIO.IdeUnitState
import DalmeTix.GPIO.UnitState
import gpio.measure.ICurrentMeter
import ralmeLor.common.NameId

class IdeCtlPortModel : CtlPortModelBase {
    override val Power: Boolean
    override val IsPowerFault: Boolean

    internal constructor(location: NameId.PortId, mainGpioState: UnitState, ideGpioState: IdeUnitState, currentMeter: ICurrentMeter, manualPortLoad: Pair<ManualPortLoad, Double>) : super(location, mainGpioState, currentMeter, manualPortLoad) {
        // No GPIO index is passed here, unlike CtlPortModel.
        this.Power = ideGpioState.GetPower()
        this.IsPowerFault = ideGpioState.GetPowerFault()
    }
}
