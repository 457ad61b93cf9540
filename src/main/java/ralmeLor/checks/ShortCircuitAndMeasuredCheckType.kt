/*
 * Chooses which ports the short circuit and measured check covers.
 */
package ralmeLor.checks

enum class ShortCircuitAndMeasuredCheckType {
    ALL_PORTS,
    ONLY_EXTPATA
}
