package ralmeLor.settings

/**
 * Minimum speeds in MB/s and the model name the ports check expects on the port.
 */
data class PortSettings(val minReadSpeed: Int, val minWriteSpeed: Int, val exceptedName: String = "")
