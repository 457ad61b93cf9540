/*
 * Holds a standard wait time and the voltage labels as strings.
 */
package ralmeLor

const val STANDARD_WAIT_TIME = 1500

private val V5_VOLTAGE = "5"
private val V12_VOLTAGE = "12"
private val V3_3_VOLTAGE = "3.3"
