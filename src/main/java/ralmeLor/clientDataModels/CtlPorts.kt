/*
 * Builds one model per fixed port, using the shared main state, IDE state and current meter. Each
 * port's manual load entry is found by matching its port id.
 */
package ralmeLor.clientDataModels

import DalmeTix.GPIO.IdeUnitState
import DalmeTix.GPIO.UnitState
import gpio.measure.ICurrentMeter
import ralmeLor.common.NameId

class CtlPorts internal constructor(
    unitState: UnitState,
    ideState: IdeUnitState,
    currentMeter: ICurrentMeter,
    manualPortLoad: List<Pair<ManualPortLoad, Double>>
) {
    /**
     * first throws NoSuchElementException when no entry matches this port, so manualPortLoad must
     * hold an entry for each of the ten ports; if duplicates exist, the earliest wins.
     */
    val sata1 = CtlPortModel(
        NameId.PortId.SATA1,
        unitState,
        currentMeter,
        manualPortLoad.first { it.first.port == NameId.PortId.SATA1 })
    val sata2 = CtlPortModel(
        NameId.PortId.SATA2,
        unitState,
        currentMeter,
        manualPortLoad.first { it.first.port == NameId.PortId.SATA2 })
    val sata3 = CtlPortModel(
        NameId.PortId.SATA3,
        unitState,
        currentMeter,
        manualPortLoad.first { it.first.port == NameId.PortId.SATA3 })
    val sata4 = CtlPortModel(
        NameId.PortId.SATA4,
        unitState,
        currentMeter,
        manualPortLoad.first { it.first.port == NameId.PortId.SATA4 })
    val sata5 = CtlPortModel(
        NameId.PortId.SATA5,
        unitState,
        currentMeter,
        manualPortLoad.first { it.first.port == NameId.PortId.SATA5 })
    val sata6 = CtlPortModel(
        NameId.PortId.SATA6,
        unitState,
        currentMeter,
        manualPortLoad.first { it.first.port == NameId.PortId.SATA6 })
    val usb1 = CtlPortModel(
        NameId.PortId.USB1,
        unitState,
        currentMeter,
        manualPortLoad.first { it.first.port == NameId.PortId.USB1 })
    val usb2 = CtlPortModel(
        NameId.PortId.USB2,
        unitState,
        currentMeter,
        manualPortLoad.first { it.first.port == NameId.PortId.USB2 })
    /**
     * Only the IDE port uses IdeCtlPortModel, which also needs the IDE GPIO state.
     */
    val ide1 = IdeCtlPortModel(
        NameId.PortId.IDE,
        unitState,
        ideState,
        currentMeter,
        manualPortLoad.first { it.first.port == NameId.PortId.IDE })
    val ext1 = CtlPortModel(
        NameId.PortId.EXT,
        unitState,
        currentMeter,
        manualPortLoad.first { it.first.port == NameId.PortId.EXT })
}
