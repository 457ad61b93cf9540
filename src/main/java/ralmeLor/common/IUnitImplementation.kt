package ralmeLor.common

/**
 * The unit the service runs on; the start takes it from java.util.ServiceLoader.
 */
interface IUnitImplementation {
    val GPIO: IGpio
    val controllers: IControllersContainer
    val network: IUnitNetwork
    val productVersion: String
}
