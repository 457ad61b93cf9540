// Stand-in: the unit itself, built from the simulated GPIO, the simulated disk controllers over the
// bench image files and no network. The service finds it through java.util.ServiceLoader.
package sim

import java.util.Properties
import ralmeLor.common.IControllersContainer
import ralmeLor.common.IGpio
import ralmeLor.common.IUnitImplementation
import ralmeLor.common.IUnitNetwork

class SimulatedUnit : IUnitImplementation {
    override val GPIO: IGpio = SimulatedGpio()
    override val controllers: IControllersContainer = SimulatedControllers(GPIO)
    override val network: IUnitNetwork = object : IUnitNetwork {}

    /**
     * The version key of /version.properties, which the build fills in from the pom.
     */
    override val productVersion: String =
        SimulatedUnit::class.java.getResourceAsStream("/version.properties")
            ?.use { stream -> Properties().apply { load(stream) }.getProperty("version") } ?: "unknown"
}
