/*
 * An empty marker type for the unit's network, held by the unit and the run context.
 */
package ralmeLor.common

interface IUnitNetwork
