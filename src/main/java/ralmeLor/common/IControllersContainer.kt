/*
 * Lists the unit's ports and finds one by id, null if absent.
 */
package ralmeLor.common

interface IControllersContainer {
    val ports: List<IPort>
    fun GetPort(id: NameId.PortId): IPort?
}
