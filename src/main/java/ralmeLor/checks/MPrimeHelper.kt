package ralmeLor.checks

import common.extensions.GetChildPaths
import java.io.File

/**
 * What a processor stress test needs to know of this machine's processor.
 */
data class ProcessorStressParams(val ProcessorName: String, val LogicalCoresCount: Int, val CriticalTemperature: Int)

object MPrimeHelper {
    private const val DEFAULT_CRITICAL_TEMPERATURE = 100
    private val PROCESSOR_SENSORS = setOf("coretemp", "k10temp", "cpu_thermal", "zenpower")

    /**
     * The critical temperature, in °C, of the processor's hwmon sensor (temp*_crit), or
     * DEFAULT_CRITICAL_TEMPERATURE when the machine shows none.
     */
    fun GetProcessorCriticalTemperature(): Int =
        File("/sys/class/hwmon").GetChildPaths("hwmon")
            .filter { File("$it/name").run { exists() && readText().trim() in PROCESSOR_SENSORS } }
            .flatMap { File(it).GetChildPaths("_crit") }
            .filter { it.substringAfterLast('/').matches(Regex("temp\\d+_crit")) }
            .mapNotNull { File(it).readText().trim().toIntOrNull() }
            .maxOrNull()
            ?.let { it / 1000 }
            ?: DEFAULT_CRITICAL_TEMPERATURE

    fun GetProcessorStressParams(): ProcessorStressParams {
        val cpuInfo = File("/proc/cpuinfo").readLines()
        val name = cpuInfo.firstOrNull { it.startsWith("model name") }?.substringAfter(':')?.trim() ?: ""
        val cores = cpuInfo.count { it.startsWith("processor") }
        return ProcessorStressParams(name, cores, GetProcessorCriticalTemperature())
    }
}
