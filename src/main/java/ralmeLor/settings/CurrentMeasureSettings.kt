package ralmeLor.settings

/**
 * The current, in mA, expected on a rail of the given voltage.
 */
data class CurrentMeasureSettings(val voltage: Int, val minValue: Int, val maxValue: Int)
