/*
 * Builds a page snapshot of port states, reading main and IDE GPIO state once and sharing them
 * across all ports.
 */
package ralmeLor.clientDataModels

import ralmeLor.common.IGpio

class CtlPageData {
    val ports: CtlPorts
    val isLedTaskEnabled: Boolean

    constructor(gpio: IGpio, manualPortLoad: List<Pair<ManualPortLoad, Double>>) {
        this.ports = CtlPorts(
            gpio.GetMainGpioState(),
            gpio.GetIdeGpioState(),
            gpio.currentMeter,
            manualPortLoad
        )
        this.isLedTaskEnabled = gpio.IsLedTaskEnabled
    }
}
