// Stand-in: the bench, the physical world around the simulated unit, kept as files in a folder
// (setting bench.dir, default "bench"). A person or the octopus stand-in writes them:
//   <PORT>.img          a disk on that port (512-byte sectors, size = file length)
//   <PORT>.model        its model name
//   <PORT>.5, <PORT>.12 the load on that rail: A, B, C (octopus loads), a number of mA, or SC
//   write-protection    present = the write-protection switch is on
// Files are keyed by the port that owns the GPIO index (the EXT adapters use EXT's files).
package sim

import java.io.File
import ralmeLor.common.NameId

object Bench {
    const val DIR_SETTING = "bench.dir"
    const val RATE_SETTING = "bench.rate"
    const val SECTOR_SIZE = 512

    private val OCTOPUS_LOADS_MA = mapOf("A" to 100.0, "B" to 400.0, "C" to 1200.0)

    val dir: File
        get() = File(System.getProperty(DIR_SETTING, "bench"))

    /**
     * How fast the stand-in disks move data, in MB/s (setting bench.rate, default 200).
     */
    val rateMBps: Int
        get() = Integer.getInteger(RATE_SETTING, 200)

    fun Owner(gpioIndex: Int): NameId.PortId = NameId.PortId.portsWithoutEXTPata.first { it.GPIOIndex == gpioIndex }

    fun PortFile(port: NameId.PortId, suffix: String) = File(dir, "${Owner(port.GPIOIndex).name}.$suffix")

    fun Image(port: NameId.PortId) = PortFile(port, "img")

    fun Model(port: NameId.PortId): String? = PortFile(port, "model").takeIf { it.exists() }?.readText()?.trim()

    val IsWriteProtectionOn: Boolean
        get() = File(dir, "write-protection").exists()

    /**
     * The load on a rail (5 or 12) of the port at the GPIO index, or null when none is engaged.
     */
    fun Load(gpioIndex: Int, rail: Int): String? =
        File(dir, "${Owner(gpioIndex).name}.$rail").takeIf { it.exists() }?.readText()?.trim()?.ifEmpty { null }

    fun IsShort(gpioIndex: Int) = Load(gpioIndex, 5) == "SC" || Load(gpioIndex, 12) == "SC"

    /**
     * The current the load on the rail draws, in mA; 0 for no load or a short.
     */
    fun LoadCurrent(gpioIndex: Int, rail: Int): Double {
        val load = Load(gpioIndex, rail) ?: return 0.0
        return OCTOPUS_LOADS_MA[load] ?: load.toDoubleOrNull() ?: 0.0
    }
}
