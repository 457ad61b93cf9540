/*
 * Common read-only snapshot of one port, with LED, measurement and calibration values read once at
 * construction.
 */
package ralmeLor.clientDataModels

import DalmeTix.GPIO.UnitState
import gpio.measure.ICurrentMeter
import ralmeLor.common.NameId

abstract class CtlPortModelBase internal constructor(
    val Location: NameId.PortId,
    mainGpioState: UnitState,
    currentMeter: ICurrentMeter,
    manualPortLoad: Pair<ManualPortLoad, Double>
) {
    val IsSource: Boolean = Location.IsSource
    val IsMeasureEnabled: Boolean = currentMeter.IsMeasureEnabled(Location.GPIOIndex)
    val IsOperationLedOn: Boolean = mainGpioState.GetLedState(Location.GPIOIndex)
    /**
     * The boolean selects the calibration set: true for the 5 V value, false for the 12 V value.
     */
    val I5Calibration: Double = currentMeter.GetCalibrationData(true, Location.GPIOIndex)
    val I12Calibration: Double = currentMeter.GetCalibrationData(false, Location.GPIOIndex)
    val ManualPortLoad: ManualPortLoad
    val ManualVoltage: Double

    /**
     * Subclasses assign Power after this constructor runs, so base initializers must not read
     * Power or IsPowerFault.
     */
    abstract val Power: Boolean

    abstract val IsPowerFault: Boolean

    init {
        this.ManualPortLoad = manualPortLoad.first
        this.ManualVoltage = manualPortLoad.second
    }
}
