/*
 * The kind of connector a port has; the EXT adapters count as IDE.
 */
package ralmeLor.common

enum class PortType {
    SATA,
    IDE,
    USB,
    EXT
}
